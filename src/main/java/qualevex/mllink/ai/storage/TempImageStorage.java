/*
 * Keeps PNG images on local disk in three subdirectories of a configured root: upload for received
 * files, result for outputs, and temp. Each image is named <id>.png, and new ids are IMG_ followed
 * by 32 hex digits. Lookups search upload, then result, then temp, and reject any id that would
 * resolve outside the directory being searched. allocateResult only picks a result name and leaves
 * the writing to the caller, while copyToResult fills a new result from an existing image. A
 * scheduled sweep deletes any file older than ttlHours.
 */
package qualevex.mllink.ai.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import qualevex.mllink.ai.common.ApiException;
import qualevex.mllink.ai.common.ExceptionCode;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * ローカルストレージの upload/temp/result を管理するコンポーネント。
 * 順序: (a) 画像を保存、または imageId から解決 → (b) result を allocate → (c) パス解決。
 */
@Component
public class TempImageStorage {

    private final Path root;
    private final Path uploadDir;
    private final Path tempDir;
    private final Path resultDir;
    /**
     * Age limit for cleanup in hours; configuration defaults it to 24.
     */
    private final long ttlHours;

    public TempImageStorage(@Value("${mlink.ai.storage-root}") String storageRoot,
                            @Value("${mlink.ai.ttl-hours:24}") long ttlHours) {
        this.root = Paths.get(storageRoot);
        this.uploadDir = root.resolve("upload");
        this.tempDir = root.resolve("temp");
        this.resultDir = root.resolve("result");
        this.ttlHours = ttlHours;
    }

    /**
     * Runs before the bean is used and creates each directory along with any missing parents;
     * directories that already exist are left unchanged.
     */
    @PostConstruct
    public void init() throws IOException {
        Files.createDirectories(uploadDir);
        Files.createDirectories(tempDir);
        Files.createDirectories(resultDir);
    }

    /**
     * アップロードを保存して imageId を返す。
     */
    public String saveUpload(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new ApiException(ExceptionCode.INVALID_IMAGE, "Empty upload");
        }
        // The id is the random UUID with its dashes removed, and the file always gets a .png name
        // whatever format was uploaded.
        String imageId = "IMG_" + UUID.randomUUID().toString().replace("-", "");
        Path target = uploadDir.resolve(imageId + ".png");
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ApiException(ExceptionCode.STORAGE_ERROR, e.getMessage(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return imageId;
    }

    /**
     * 画像解決順: upload → result → temp → 失敗。
     */
    public Path resolveExisting(String imageId) {
        Path upload = resolveImage(uploadDir, imageId);
        if (Files.isRegularFile(upload)) return upload;
        Path result = resolveImage(resultDir, imageId);
        if (Files.isRegularFile(result)) return result;
        Path temp = resolveImage(tempDir, imageId);
        if (Files.isRegularFile(temp)) return temp;
        // Also reached when an entry with the id exists only as a directory or another non-regular
        // file.
        throw new ApiException(ExceptionCode.IMAGE_NOT_FOUND,
                "Image not found: " + imageId, HttpStatus.NOT_FOUND);
    }

    private static Path resolveImage(Path dir, String imageId) {
        Path resolved = dir.resolve(imageId + ".png");
        Path base = dir.toAbsolutePath().normalize();
        Path candidate = resolved.toAbsolutePath().normalize();
        // Both paths are normalised before the prefix check, so an id such as ../x, which becomes
        // root/x.png, no longer lies under upload and is reported as not found instead of being
        // read.
        if (!candidate.startsWith(base) || candidate.equals(base)) {
            throw new ApiException(ExceptionCode.IMAGE_NOT_FOUND,
                    "Image not found: " + imageId, HttpStatus.NOT_FOUND);
        }
        return resolved;
    }

    public Resource openResource(String imageId) {
        // An unknown id throws the same not-found ApiException as resolveExisting; the file is not
        // opened here.
        return new FileSystemResource(resolveExisting(imageId));
    }

    /**
     * 出力 imageId を採番して result パスを返す。実際の書き込みは呼出元が行う。
     */
    public AllocatedResult allocateResult() {
        // Only a name is chosen and no file is created, so the new id resolves through
        // resolveExisting only after the caller writes to the returned path.
        String resultId = "IMG_" + UUID.randomUUID().toString().replace("-", "");
        Path target = resultDir.resolve(resultId + ".png");
        return new AllocatedResult(resultId, target.toAbsolutePath().toString());
    }

    public String absolutePath(String imageId) {
        return resolveExisting(imageId).toAbsolutePath().toString();
    }

    /**
     * 既存の画像を result ディレクトリにコピーして新しい imageId を返す。
     * 元の画像ファイルは変更しない。
     */
    public String copyToResult(String sourceImageId) {
        Path source = resolveExisting(sourceImageId);
        AllocatedResult allocated = allocateResult();
        try {
            // The source may already be in result, but the copy always gets a fresh id, so the
            // original file is never overwritten.
            Files.copy(source, Paths.get(allocated.getResultPath()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ApiException(ExceptionCode.STORAGE_ERROR, e.getMessage(),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return allocated.getResultImageId();
    }

    /**
     * TTL を超えたファイルを削除する。スケジューラから呼ばれる想定。
     */
    public void cleanupExpired() {
        // With the default of 24 hours, the cutoff is now minus 86400 seconds, so a file last
        // modified 25 hours ago is deleted and one modified 23 hours ago is kept.
        Instant cutoff = Instant.now().minusSeconds(ttlHours * 3600L);
        cleanupDir(uploadDir, cutoff);
        cleanupDir(tempDir, cutoff);
        cleanupDir(resultDir, cutoff);
    }

    private void cleanupDir(Path dir, Instant cutoff) {
        // A missing directory is skipped without error.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.list(dir)) {
            // Files.list does not recurse, so only regular files directly inside the directory are
            // checked, and subdirectories and their contents are never removed.
            stream.filter(Files::isRegularFile)
                  .forEach(file -> {
                      try {
                          Instant modified = Files.getLastModifiedTime(file).toInstant();
                          if (modified.isBefore(cutoff)) {
                              Files.deleteIfExists(file);
                          }
                      } catch (IOException ignored) {
                          // 個別失敗は無視（次回実行で再試行）
                      }
                  });
        } catch (IOException ignored) {
            // ディレクトリ読み取り失敗は無視する
        }
    }
}
