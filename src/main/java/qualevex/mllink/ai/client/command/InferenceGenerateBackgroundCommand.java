/*
 * Immutable input for a background-generation call to the inference client, built in
 * JobManager.invokeClient once a job runs. It pairs the uploaded image's id and absolute path with
 * the result id and path that storage allocated beforehand. It also carries the workflow, prompt
 * and negative prompt stored on the job. The workflow was already checked by
 * WorkflowManager.require when the job was started.
 */
package qualevex.mllink.ai.client.command;

public class InferenceGenerateBackgroundCommand
{
    private final String imageId;
    private final String imagePath;
    /**
     * Result id and path come from one AllocatedResult, so the client writes to a location storage
     * already reserved.
     */
    private final String resultImageId;
    private final String resultPath;
    private final String workflow;
    private final String prompt;
    private final String negativePrompt;

    public InferenceGenerateBackgroundCommand(
        String imageId,
        String imagePath,
        String resultImageId,
        String resultPath,
        String workflow,
        String prompt,
        String negativePrompt)
    {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.resultImageId = resultImageId;
        this.resultPath = resultPath;
        this.workflow = workflow;
        this.prompt = prompt;
        this.negativePrompt = negativePrompt;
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

    public String getWorkflow()
    {
        return workflow;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public String getNegativePrompt()
    {
        return negativePrompt;
    }
}
