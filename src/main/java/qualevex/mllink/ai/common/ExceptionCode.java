/*
 * Error codes sent to clients in failure envelopes and stored on failed jobs; each code string
 * matches its constant's name.
 */
package qualevex.mllink.ai.common;

public enum ExceptionCode
{
    BAD_REQUEST("BAD_REQUEST"),
    IMAGE_NOT_FOUND("IMAGE_NOT_FOUND"),
    JOB_NOT_FOUND("JOB_NOT_FOUND"),
    WORKFLOW_NOT_FOUND("WORKFLOW_NOT_FOUND"),
    INVALID_IMAGE("INVALID_IMAGE"),
    STORAGE_ERROR("STORAGE_ERROR"),
    AI_TIMEOUT("AI_TIMEOUT"),
    AI_FAILED("AI_FAILED"),
    INTERNAL_ERROR("INTERNAL_ERROR");

    /**
     * Read through getCode wherever an envelope or a failed job needs the string form.
     */
    private final String code;

    ExceptionCode(String code)
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}
