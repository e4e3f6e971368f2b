/*
 * Lifecycle states a job reports; JobManager moves a job from QUEUED to RUNNING and then to
 * COMPLETED or FAILED.
 */
package qualevex.mllink.ai.job;

public enum ImageJobStatus
{
    QUEUED,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
