/*
 * Mutable record of one image job. It holds the request inputs (type, source image, workflow,
 * prompts, mask), the state that changes while the job runs (status, progress, message) and the
 * outcome (result image id, error code, start and finish instants, elapsed time). It has only
 * plain getters and setters, with no locking, so any code that writes it from one thread while
 * another reads it has to coordinate access itself. Its state and outcome fields match
 * JobStatusResponse, which carries them to clients.
 */
package qualevex.mllink.ai.job;

import java.time.Instant;

public class ImageJob
{
    /**
     * Id that clients poll with. The tests expect it to start with JOB_.
     */
    private String jobId;
    private ImageJobType type;
    /**
     * Id of the stored source image. JobManagerTest expects the failure message to include it when
     * the file is gone.
     */
    private String imageId;
    /**
     * Set from generate requests, for example studio.
     */
    private String workflow;
    private String prompt;
    private String negativePrompt;
    /**
     * Mask text from text-removal requests. The controller test sends auto.
     */
    private String mask;
    /**
     * The tests poll while this is QUEUED or RUNNING and expect it to end as COMPLETED or FAILED.
     */
    private ImageJobStatus status;
    /**
     * The tests expect 100 when the job completes.
     */
    private int progress;
    private String message;
    /**
     * New IMG_ id for the output. JobManagerTest expects it to stay null when the job fails.
     */
    private String resultImageId;
    /**
     * Error code such as AI_FAILED, reported when the job fails.
     */
    private String code;
    private Instant startedAt;
    private Instant finishedAt;
    /**
     * Boxed so it stays null until the job finishes. The tests compare it with the mock delay in
     * milliseconds.
     */
    private Long elapsed;

    public String getJobId()
    {
        return jobId;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public ImageJobType getType()
    {
        return type;
    }

    public void setType(ImageJobType type)
    {
        this.type = type;
    }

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

    public String getMask()
    {
        return mask;
    }

    public void setMask(String mask)
    {
        this.mask = mask;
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

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public Instant getStartedAt()
    {
        return startedAt;
    }

    public void setStartedAt(Instant startedAt)
    {
        this.startedAt = startedAt;
    }

    public Instant getFinishedAt()
    {
        return finishedAt;
    }

    public void setFinishedAt(Instant finishedAt)
    {
        this.finishedAt = finishedAt;
    }

    public Long getElapsed()
    {
        return elapsed;
    }

    public void setElapsed(Long elapsed)
    {
        this.elapsed = elapsed;
    }
}
