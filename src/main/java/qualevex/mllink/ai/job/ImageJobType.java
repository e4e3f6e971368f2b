/*
 * Kind of inference a job performs; JobManager switches on it to pick the client call and the
 * progress message.
 */
package qualevex.mllink.ai.job;

public enum ImageJobType
{
    REMOVE_BACKGROUND,
    GENERATE_BACKGROUND,
    REMOVE_TEXT
}
