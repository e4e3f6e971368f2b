/*
 * Immutable input for a background-removal call, built by JobManager.invokeClient from the job's
 * image and a freshly allocated result location. Unlike the other commands, it carries no prompt
 * or workflow.
 */
package qualevex.mllink.ai.client.command;

public class InferenceRemoveBackgroundCommand
{
    private final String imageId;
    private final String imagePath;
    /**
     * Taken from the same AllocatedResult as resultPath; the client reports this id back as the
     * job's result.
     */
    private final String resultImageId;
    private final String resultPath;

    public InferenceRemoveBackgroundCommand(String imageId, String imagePath, String resultImageId, String resultPath)
    {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.resultImageId = resultImageId;
        this.resultPath = resultPath;
    }

    public String getImageId()
    {
        return imageId;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public String getResultImageId()
    {
        return resultImageId;
    }

    public String getResultPath()
    {
        return resultPath;
    }
}
