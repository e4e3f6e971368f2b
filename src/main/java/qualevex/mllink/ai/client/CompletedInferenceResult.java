/*
 * Immutable value holding the outcome of one synchronous inference call: the result image id, the
 * elapsed time, the provider that handled it and its message.
 */
package qualevex.mllink.ai.client;

/**
 * FastAPI 호출 결과 (동기).
 */
public final class CompletedInferenceResult {

    private final String resultImageId;
    /**
     * This can be null because the HTTP client leaves it unset when the response has no elapsedMs.
     * The of() factory takes a primitive long, so it is always set through that path.
     */
    private final Long elapsedMs;
    private final String provider;
    private final String message;

    public CompletedInferenceResult(String resultImageId, Long elapsedMs, String provider, String message) {
        this.resultImageId = resultImageId;
        this.elapsedMs = elapsedMs;
        this.provider = provider;
        this.message = message;
    }

    public static CompletedInferenceResult of(String resultImageId, long elapsedMs, String provider, String message) {
        return new CompletedInferenceResult(resultImageId, elapsedMs, provider, message);
    }

    public String getResultImageId() {
        return resultImageId;
    }

    public Long getElapsedMs() {
        return elapsedMs;
    }

    public String getProvider() {
        return provider;
    }

    public String getMessage() {
        return message;
    }
}
