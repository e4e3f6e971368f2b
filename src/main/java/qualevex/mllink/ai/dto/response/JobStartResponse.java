/*
 * Immutable reply to a job start. It carries only the new job id, which clients then poll with.
 */
package qualevex.mllink.ai.dto.response;

public class JobStartResponse
{
    private final String jobId;

    public JobStartResponse(String jobId)
    {
        this.jobId = jobId;
    }

    public String getJobId()
    {
        return jobId;
    }
}
