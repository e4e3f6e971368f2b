/*
 * Calls TempImageStorage.cleanupExpired on a fixed delay, so each run starts one configured
 * interval after the previous run ends; the interval defaults to 3600000 ms, which is one hour.
 */
package qualevex.mllink.ai.storage;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 毎時の定期クリーンアップ。
 */
@Component
public class StorageCleanupScheduler {
    private final TempImageStorage storage;

    public StorageCleanupScheduler(TempImageStorage storage) {
        this.storage = storage;
    }

    @Scheduled(fixedDelayString = "${mlink.ai.cleanup-interval-ms:3600000}")
    public void cleanup() {
        storage.cleanupExpired();
    }
}
