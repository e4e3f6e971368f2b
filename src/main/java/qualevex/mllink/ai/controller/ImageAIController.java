/*
 * REST endpoints under /api/v1/image for the asynchronous image flow. A client first uploads a
 * file and gets an image id. It then starts a remove-background, generate-background or
 * remove-text job with that id and gets a job id back at once. It polls /job/{jobId} until the
 * status is COMPLETED or FAILED. Finally it downloads the result by the resultImageId it was
 * given. The controller only delegates to TempImageStorage, JobManager and WorkflowManager. Their
 * exceptions, and validation failures from @Valid bodies, become envelopes through
 * GlobalExceptionHandler.
 */
package qualevex.mllink.ai.controller;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import qualevex.mllink.ai.dto.request.BackgroundGenerateRequest;
import qualevex.mllink.ai.dto.request.BackgroundRemoveRequest;
import qualevex.mllink.ai.dto.request.TextRemoveRequest;
import qualevex.mllink.ai.dto.response.JobStartResponse;
import qualevex.mllink.ai.dto.response.JobStatusResponse;
import qualevex.mllink.ai.dto.response.UploadResponse;
import qualevex.mllink.ai.dto.response.WorkflowItemResponse;
import qualevex.mllink.ai.dto.response.WorkflowListResponse;
import qualevex.mllink.ai.job.JobManager;
import qualevex.mllink.ai.storage.TempImageStorage;
import qualevex.mllink.ai.workflow.WorkflowDescriptor;
import qualevex.mllink.ai.workflow.WorkflowManager;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/image")
@Validated
public class ImageAIController
{
    private final TempImageStorage storage;
    private final JobManager jobManager;
    private final WorkflowManager workflowManager;

    public ImageAIController(TempImageStorage storage, JobManager jobManager, WorkflowManager workflowManager)
    {
        this.storage = storage;
        this.jobManager = jobManager;
        this.workflowManager = workflowManager;
    }

    @PostMapping(value = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public UploadResponse upload(@RequestPart("file") MultipartFile file)
    {
        // Storage assigns the id; the returned id is what the job endpoints expect as imageId.
        String imageId = storage.saveUpload(file);
        return new UploadResponse(imageId);
    }

    @PostMapping("/background/remove")
    public JobStartResponse removeBackground(@Valid @RequestBody BackgroundRemoveRequest request)
    {
        // Returns as soon as the job is registered and queued; the inference itself runs later on
        // the aiJobExecutor pool.
        return jobManager.startRemoveBackground(request.getImageId());
    }

    @PostMapping("/background/generate")
    public JobStartResponse generateBackground(@Valid @RequestBody BackgroundGenerateRequest request)
    {
        // The workflow id is checked against WorkflowManager before any job is created.
        return jobManager.startGenerateBackground(
            request.getImageId(),
            request.getWorkflow(),
            request.getPrompt(),
            request.getNegativePrompt());
    }

    @PostMapping("/text/remove")
    public JobStartResponse removeText(@Valid @RequestBody TextRemoveRequest request)
    {
        // Mask and prompt are optional in the request and may reach the job as null.
        return jobManager.startRemoveText(
            request.getImageId(),
            request.getMask(),
            request.getPrompt());
    }

    @GetMapping("/job/{jobId}")
    public JobStatusResponse job(@PathVariable String jobId)
    {
        // Unknown job ids produce a 404 JOB_NOT_FOUND envelope rather than an empty status.
        return jobManager.getStatus(jobId);
    }

    @GetMapping("/workflows")
    public WorkflowListResponse workflows()
    {
        List<WorkflowItemResponse> items = new ArrayList<>();
        // Exposes only each workflow's id and name; the id is the value to send as workflow when
        // generating a background.
        for (WorkflowDescriptor w : workflowManager.list())
        {
            items.add(new WorkflowItemResponse(w.getId(), w.getName()));
        }
        return new WorkflowListResponse(items);
    }

    @GetMapping("/download/{imageId}")
    public ResponseEntity<Resource> download(@PathVariable String imageId)
    {
        // Works for uploaded images and for job results, since both are addressed by image id in
        // the same storage.
        Resource resource = storage.openResource(imageId);
        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + imageId + ".png\"")
            .contentType(MediaType.IMAGE_PNG)
            .body(resource);
    }
}
