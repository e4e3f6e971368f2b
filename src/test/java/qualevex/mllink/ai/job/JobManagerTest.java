/*
 * Unit test of JobManager without Spring. The last constructor argument collects tasks in a list,
 * so a started job stays QUEUED until the test runs the captured tasks itself. This fixes the
 * order of events: the source file is deleted after the job is queued but before it runs. The job
 * must then end FAILED with code AI_FAILED, with the image id in its message and no result id.
 */
package qualevex.mllink.ai.job;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import qualevex.mllink.ai.client.MockInferenceClient;
import qualevex.mllink.ai.dto.response.JobStatusResponse;
import qualevex.mllink.ai.storage.TempImageStorage;
import qualevex.mllink.ai.workflow.WorkflowManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class JobManagerTest
{
    @TempDir
    Path root;

    @Test
    void jobWhoseSourceImageIsGoneEndsFailedWithItsCode() throws Exception
    {
        TempImageStorage storage = new TempImageStorage(root.toString(), 24);
        storage.init();
        List<Runnable> queued = new ArrayList<>();
        // queued::add is passed where the manager would hand off work, so nothing runs until
        // forEach below.
        JobManager jobManager = new JobManager(storage, new WorkflowManager(), new MockInferenceClient(0), queued::add);

        String imageId = storage.saveUpload(new MockMultipartFile("file", new byte[] {1, 2}));
        String jobId = jobManager.startRemoveBackground(imageId).getJobId();
        assertThat(jobManager.getStatus(jobId).getStatus()).isEqualTo(ImageJobStatus.QUEUED);

        // The image existed when the job was started, so the failure has to come from inside the
        // job when it runs.
        Files.delete(storage.resolveExisting(imageId));
        queued.forEach(Runnable::run);

        JobStatusResponse status = jobManager.getStatus(jobId);
        assertThat(status.getStatus()).isEqualTo(ImageJobStatus.FAILED);
        assertThat(status.getCode()).isEqualTo("AI_FAILED");
        assertThat(status.getMessage()).contains(imageId);
        assertThat(status.getResultImageId()).isNull();
    }
}
