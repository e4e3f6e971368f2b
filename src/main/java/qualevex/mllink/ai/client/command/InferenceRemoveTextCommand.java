/*
 * Immutable input for a text-removal call, built by JobManager.invokeClient with the job's image,
 * an allocated result location, and the request's mask and prompt. The client receives these
 * values exactly as the request supplied them.
 */
package qualevex.mllink.ai.client.command;

public class InferenceRemoveTextCommand
{
    private final String imageId;
    private final String imagePath;
    private final String resultImageId;
    private final String resultPath;
    /**
     * Mask and prompt may be null, because TextRemoveRequest only requires imageId and JobManager
     * passes both through unchanged.
     */
    private final String mask;
    private final String prompt;

    public InferenceRemoveTextCommand(
        String imageId,
        String imagePath,
        String resultImageId,
        String resultPath,
        String mask,
        String prompt)
    {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.resultImageId = resultImageId;
        this.resultPath = resultPath;
        this.mask = mask;
        this.prompt = prompt;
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

    public String getMask()
    {
        return mask;
    }

    public String getPrompt()
    {
        return prompt;
    }
}
