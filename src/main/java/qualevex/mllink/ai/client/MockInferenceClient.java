/*
 * Imitates an inference call by waiting a configured delay and then copying the source image to
 * the result path, the same way for all three operations. The returned result reports provider
 * "mock", message "OK", and an elapsed time that covers both the wait and the copy. A missing
 * source file fails with INVALID_IMAGE, a copy or directory error with STORAGE_ERROR, and an
 * interrupted wait with AI_FAILED.
 */
package qualevex.mllink.ai.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import qualevex.mllink.ai.client.command.InferenceGenerateBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveTextCommand;
import qualevex.mllink.ai.common.ExceptionCode;

import org.springframework.beans.factory.annotation.Value;

/**
 * Mock 클라이언트.
 * 지연 후 입력 파일을 결과 경로에 복사만 하고 completed 처리 정보를 반환한다.
 */
public class MockInferenceClient implements InferenceClient {

    private static final String PROVIDER = "mock";

    private final long mockDelayMs;

    /**
     * The delay comes from mlink.ai.mock-delay-ms and is 800 ms when unset.
     */
    public MockInferenceClient(@Value("${mlink.ai.mock-delay-ms:800}") long mockDelayMs) {
        this.mockDelayMs = mockDelayMs;
    }

    @Override
    public CompletedInferenceResult removeBackground(InferenceRemoveBackgroundCommand command) {
        return copyToResult(command.getImagePath(), command.getResultImageId(), command.getResultPath());
    }

    @Override
    public CompletedInferenceResult generateBackground(InferenceGenerateBackgroundCommand command) {
        // The workflow and prompts are ignored, so the output is an unchanged copy of the input.
        return copyToResult(command.getImagePath(), command.getResultImageId(), command.getResultPath());
    }

    @Override
    public CompletedInferenceResult removeText(InferenceRemoveTextCommand command) {
        return copyToResult(command.getImagePath(), command.getResultImageId(), command.getResultPath());
    }

    private CompletedInferenceResult copyToResult(String imagePath, String resultImageId, String resultPath) {
        long started = System.currentTimeMillis();
        // The delay runs before any file check, so a missing source still costs the full wait.
        sleep(mockDelayMs);

        try {
            Path source = Paths.get(imagePath);
            Path target = Paths.get(resultPath);

            if (!Files.isRegularFile(source)) {
                throw new InferenceException(ExceptionCode.INVALID_IMAGE,
                        "Source image not found: " + imagePath);
            }

            // Creates missing result directories. A bare file name has no parent and is resolved
            // against the working directory.
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // An existing result file is overwritten.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (InferenceException e) {
            throw e;
        } catch (IOException e) {
            throw new InferenceException(ExceptionCode.STORAGE_ERROR, e.getMessage(), e);
        }

        long elapsed = System.currentTimeMillis() - started;
        return CompletedInferenceResult.of(resultImageId, elapsed, PROVIDER, "OK");
    }

    private static void sleep(long ms) {
        try {
            // Sleeps at least 50 ms, so a configured delay of 0 or less still waits 50 ms.
            Thread.sleep(Math.max(50, ms));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the copy is skipped.
            Thread.currentThread().interrupt();
            throw new InferenceException(ExceptionCode.AI_FAILED, "Interrupted", e);
        }
    }
}
