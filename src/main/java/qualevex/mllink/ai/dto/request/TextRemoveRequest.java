/*
 * JSON body for starting a text-removal job. Only imageId is validated; a blank or missing value
 * is rejected with 400 BAD_REQUEST.
 */
package qualevex.mllink.ai.dto.request;

import javax.validation.constraints.NotBlank;

public class TextRemoveRequest
{
    @NotBlank
    private String imageId;

    /**
     * No constraints, so mask and prompt pass to JobManager.startRemoveText as null when they are
     * omitted.
     */
    private String mask;
    private String prompt;

    public String getImageId()
    {
        return imageId;
    }

    public void setImageId(String imageId)
    {
        this.imageId = imageId;
    }

    public String getMask()
    {
        return mask;
    }

    public void setMask(String mask)
    {
        this.mask = mask;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }
}
