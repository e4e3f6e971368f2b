/*
 * Immutable holder that pairs a result image id with the file path string where that image is to
 * be written; both values are kept exactly as given.
 */
package qualevex.mllink.ai.storage;

public final class AllocatedResult {
    private final String resultImageId;
    private final String resultPath;

    public AllocatedResult(String resultImageId, String resultPath) {
        this.resultImageId = resultImageId;
        this.resultPath = resultPath;
    }

    public String getResultImageId() {
        return resultImageId;
    }

    public String getResultPath() {
        return resultPath;
    }
}
