/*
 * Immutable reply to an upload. It holds the stored image id, which the tests expect to start with
 * IMG_.
 */
package qualevex.mllink.ai.dto.response;

public class UploadResponse
{
    private final String imageId;

    public UploadResponse(String imageId)
    {
        this.imageId = imageId;
    }

    public String getImageId()
    {
        return imageId;
    }
}
