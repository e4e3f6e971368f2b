/*
 * Immutable failure body made of a success flag, a code string and a message. The constructor is
 * private and fail is the only factory, so success is false in every instance.
 */
package qualevex.mllink.ai.common;

public class ResponseEnvelope<T>
{
    private final boolean success;
    private final String code;
    private final String message;

    /**
     * Private, so instances can only be created through fail.
     */
    private ResponseEnvelope(boolean success, String code, String message)
    {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public static <T> ResponseEnvelope<T> fail(String code, String message)
    {
        return new ResponseEnvelope<>(false, code, message);
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}
