/*
 * Polling reply for one job: its state, progress and message and, once the job is done, the result
 * image id, elapsed time and error code. NON_NULL leaves null fields out of the JSON, so
 * resultImageId, elapsed and code are absent until they are set. success and progress are
 * primitives, so they always appear.
 */
package qualevex.mllink.ai.dto.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import qualevex.mllink.ai.job.ImageJobStatus;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobStatusResponse
{
    private boolean success;
    private ImageJobStatus status;
    private int progress;
    private String message;
    private String resultImageId;
    /**
     * Boxed Long, so the value stays null and is left out of the JSON until it is set. Once the
     * job completes, the controller test expects it to be at least the 50 ms mock delay.
     */
    private Long elapsed;
    /**
     * Error code text, such as AI_FAILED, for a failed job.
     */
    private String code;

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public ImageJobStatus getStatus()
    {
        return status;
    }

    public void setStatus(ImageJobStatus status)
    {
        this.status = status;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getResultImageId()
    {
        return resultImageId;
    }

    public void setResultImageId(String resultImageId)
    {
        this.resultImageId = resultImageId;
    }

    public Long getElapsed()
    {
        return elapsed;
    }

    public void setElapsed(Long elapsed)
    {
        this.elapsed = elapsed;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
