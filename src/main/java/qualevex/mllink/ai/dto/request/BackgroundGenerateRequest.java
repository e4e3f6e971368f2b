/*
 * JSON body that starts background generation. The uploaded image id is required; workflow, prompt
 * and negative prompt are optional text.
 */
package qualevex.mllink.ai.dto.request;

import javax.validation.constraints.NotBlank;

public class BackgroundGenerateRequest
{
    @NotBlank
    private String imageId;

    /**
     * It has no constraint, so validation lets any value through. The controller test expects an
     * unknown name such as beach to give 404 WORKFLOW_NOT_FOUND.
     */
    private String workflow;
    private String prompt;
    private String negativePrompt;

    public String getImageId()
    {
        return imageId;
    }

    public void setImageId(String imageId)
    {
        this.imageId = imageId;
    }

    public String getWorkflow()
    {
        return workflow;
    }

    public void setWorkflow(String workflow)
    {
        this.workflow = workflow;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    public String getNegativePrompt()
    {
        return negativePrompt;
    }

    public void setNegativePrompt(String negativePrompt)
    {
        this.negativePrompt = negativePrompt;
    }
}
