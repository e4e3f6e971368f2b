/*
 * Runs image inference jobs asynchronously and tracks them in memory for polling. Each start
 * method first checks its inputs, then creates an ImageJob in QUEUED status and registers it in
 * the jobs map under a generated id. It hands the job to the aiJobExecutor pool and returns the id
 * immediately. On a pool thread, runInference allocates a result location and builds the
 * type-specific command for the InferenceClient. It then records either COMPLETED with the result
 * image id or FAILED with a code. getStatus reads the same shared map and job objects that the
 * worker threads mutate.
 */
package qualevex.mllink.ai.job;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import qualevex.mllink.ai.client.CompletedInferenceResult;
import qualevex.mllink.ai.client.InferenceClient;
import qualevex.mllink.ai.client.InferenceException;
import qualevex.mllink.ai.client.command.InferenceGenerateBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveTextCommand;
import qualevex.mllink.ai.common.ApiException;
import qualevex.mllink.ai.common.ExceptionCode;
import qualevex.mllink.ai.dto.response.JobStartResponse;
import qualevex.mllink.ai.dto.response.JobStatusResponse;
import qualevex.mllink.ai.storage.AllocatedResult;
import qualevex.mllink.ai.storage.TempImageStorage;
import qualevex.mllink.ai.workflow.WorkflowManager;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class JobManager
{
    /**
     * Keyed by job id and shared between request threads, which insert and read, and pool threads,
     * which look up and update jobs; the concurrent map allows both at once.
     */
    private final Map<String, ImageJob> jobs = new ConcurrentHashMap<>();
    private final TempImageStorage storage;
    private final WorkflowManager workflowManager;
    private final InferenceClient inferenceClient;
    private final Executor aiJobExecutor;

    public JobManager(
        TempImageStorage storage,
        WorkflowManager workflowManager,
        InferenceClient inferenceClient,
        @Qualifier("aiJobExecutor") Executor aiJobExecutor)
    {
        this.storage = storage;
        this.workflowManager = workflowManager;
        this.inferenceClient = inferenceClient;
        this.aiJobExecutor = aiJobExecutor;
    }

    public JobStartResponse startRemoveBackground(String imageId)
    {
        // Any exception from the image check propagates before createJob, so a bad image id leaves
        // no job registered and no work queued.
        storage.resolveExisting(imageId);
        ImageJob job = createJob(ImageJobType.REMOVE_BACKGROUND, imageId, null, null, null, null);
        scheduleInference(job);
        return new JobStartResponse(job.getJobId());
    }

    public JobStartResponse startGenerateBackground(String imageId, String workflow, String prompt, String negativePrompt)
    {
        // The image is checked before the workflow, so a request where both are invalid reports
        // the image problem.
        storage.resolveExisting(imageId);
        workflowManager.require(workflow);
        ImageJob job = createJob(
            ImageJobType.GENERATE_BACKGROUND,
            imageId,
            workflow,
            prompt,
            negativePrompt,
            null);
        scheduleInference(job);
        return new JobStartResponse(job.getJobId());
    }

    public JobStartResponse startRemoveText(String imageId, String mask, String prompt)
    {
        storage.resolveExisting(imageId);
        ImageJob job = createJob(ImageJobType.REMOVE_TEXT, imageId, null, prompt, null, mask);
        scheduleInference(job);
        return new JobStartResponse(job.getJobId());
    }

    /**
     * Returns whatever state the worker thread has reached so far; callers poll until COMPLETED or
     * FAILED.
     */
    public JobStatusResponse getStatus(String jobId)
    {
        ImageJob job = jobs.get(jobId);
        if (job == null)
        {
            throw new ApiException(
                ExceptionCode.JOB_NOT_FOUND,
                "Job not found: " + jobId,
                HttpStatus.NOT_FOUND);
        }
        return toResponse(job);
    }

    private ImageJob createJob(
        ImageJobType type,
        String imageId,
        String workflow,
        String prompt,
        String negativePrompt,
        String mask)
    {
        ImageJob job = new ImageJob();
        // Keeps the first 12 hex digits of a random UUID without dashes, uppercased: for example
        // 3f2a9c1b-7d4e-... becomes JOB_3F2A9C1B7D4E.
        job.setJobId("JOB_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase());
        job.setType(type);
        job.setImageId(imageId);
        job.setWorkflow(workflow);
        job.setPrompt(prompt);
        job.setNegativePrompt(negativePrompt);
        job.setMask(mask);
        job.setStatus(ImageJobStatus.QUEUED);
        job.setProgress(0);
        job.setMessage("queued");
        // Set at creation rather than when a thread picks the job up, so the reported elapsed time
        // includes time spent waiting in the pool queue.
        job.setStartedAt(Instant.now());
        // The job is registered before scheduleInference, so the worker's lookup finds it and the
        // returned id can be polled at once.
        jobs.put(job.getJobId(), job);
        return job;
    }

    private void scheduleInference(ImageJob job)
    {
        // Only the id is captured; the worker re-reads the job from the map when it starts.
        aiJobExecutor.execute(() -> runInference(job.getJobId()));
    }

    /**
     * Progress goes 0 at creation, 20 when running, 50 before the client call and 100 on success.
     * Progress is not changed on failure, so a failed job keeps 20 or 50.
     */
    private void runInference(String jobId)
    {
        ImageJob job = jobs.get(jobId);
        if (job == null)
        {
            return;
        }

        try
        {
            job.setStatus(ImageJobStatus.RUNNING);
            job.setProgress(20);
            job.setMessage(messageFor(job.getType()));

            // The result id and path are reserved before the client is called, so the command can
            // tell the client where to write.
            AllocatedResult allocated = storage.allocateResult();
            String imagePath = storage.absolutePath(job.getImageId());

            job.setProgress(50);
            CompletedInferenceResult result = invokeClient(job, allocated, imagePath);

            Instant finished = Instant.now();
            // The result id stored on the job comes from the client's result, not from the
            // allocation.
            job.setResultImageId(result.getResultImageId());
            job.setStatus(ImageJobStatus.COMPLETED);
            job.setProgress(100);
            job.setMessage("OK");
            job.setFinishedAt(finished);
            job.setElapsed(Duration.between(job.getStartedAt(), finished).toMillis());
        }
        catch (InferenceException e)
        {
            // A client-raised InferenceException keeps its own code, such as AI_TIMEOUT.
            failJob(job, e.getCode().getCode(), e.getMessage());
        }
        catch (Exception e)
        {
            // Any other exception, including one thrown by the storage calls, is recorded as
            // AI_FAILED, with its message or "AI failed" when the message is null.
            failJob(job, ExceptionCode.AI_FAILED.getCode(), e.getMessage() == null ? "AI failed" : e.getMessage());
        }
    }

    private CompletedInferenceResult invokeClient(
        ImageJob job,
        AllocatedResult allocated,
        String imagePath)
    {
        // Each case takes the image and the allocated result location, and adds only the job
        // fields its command needs.
        switch (job.getType())
        {
            case REMOVE_BACKGROUND:
                return inferenceClient.removeBackground(new InferenceRemoveBackgroundCommand(
                    job.getImageId(),
                    imagePath,
                    allocated.getResultImageId(),
                    allocated.getResultPath()));
            case GENERATE_BACKGROUND:
                return inferenceClient.generateBackground(new InferenceGenerateBackgroundCommand(
                    job.getImageId(),
                    imagePath,
                    allocated.getResultImageId(),
                    allocated.getResultPath(),
                    job.getWorkflow(),
                    job.getPrompt(),
                    job.getNegativePrompt()));
            case REMOVE_TEXT:
                return inferenceClient.removeText(new InferenceRemoveTextCommand(
                    job.getImageId(),
                    imagePath,
                    allocated.getResultImageId(),
                    allocated.getResultPath(),
                    job.getMask(),
                    job.getPrompt()));
            default:
                // Reached only if a job type has no case here; it is thrown as an
                // InferenceException, so runInference records it as AI_FAILED.
                throw new InferenceException(ExceptionCode.AI_FAILED, "Unknown job type: " + job.getType());
        }
    }

    private void failJob(ImageJob job, String code, String message)
    {
        job.setStatus(ImageJobStatus.FAILED);
        job.setCode(code);
        job.setMessage(message);
        job.setFinishedAt(Instant.now());
        // Elapsed is computed only when a start time exists, which protects the Duration call from
        // a null start.
        if (job.getStartedAt() != null)
        {
            job.setElapsed(Duration.between(job.getStartedAt(), job.getFinishedAt()).toMillis());
        }
    }

    private static String messageFor(ImageJobType type)
    {
        switch (type)
        {
            case REMOVE_BACKGROUND:
                return "removing background...";
            case GENERATE_BACKGROUND:
                return "generating background...";
            case REMOVE_TEXT:
                return "removing text...";
            default:
                return "processing...";
        }
    }

    /**
     * success is always true, because it reports that the status lookup worked, not that the job
     * did. Callers must check status to see the job's outcome.
     */
    private JobStatusResponse toResponse(ImageJob job)
    {
        JobStatusResponse r = new JobStatusResponse();
        r.setSuccess(true);
        r.setStatus(job.getStatus());
        r.setProgress(job.getProgress());
        r.setMessage(job.getMessage());
        // resultImageId and elapsed are exposed only for COMPLETED jobs, and the error code only
        // for FAILED ones.
        if (job.getStatus() == ImageJobStatus.COMPLETED)
        {
            r.setResultImageId(job.getResultImageId());
            r.setElapsed(job.getElapsed());
        }
        if (job.getStatus() == ImageJobStatus.FAILED)
        {
            r.setCode(job.getCode());
            r.setMessage(job.getMessage());
        }
        return r;
    }
}
