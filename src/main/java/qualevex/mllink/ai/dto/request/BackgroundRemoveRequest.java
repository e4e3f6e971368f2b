/*
 * JSON body for background removal. Its single imageId must not be blank, and the controller test
 * expects an empty body to give 400 BAD_REQUEST.
 */
package qualevex.mllink.ai.dto.request;

import javax.validation.constraints.NotBlank;

public class BackgroundRemoveRequest
{
    @NotBlank
    private String imageId;

    public String getImageId()
    {
        return imageId;
    }

    public void setImageId(String imageId)
    {
        this.imageId = imageId;
    }
}
