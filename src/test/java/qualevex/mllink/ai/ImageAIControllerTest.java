/*
 * End-to-end tests of the image API under /api/v1/image, run through MockMvc on a full Spring
 * context. They cover upload, the three job kinds, job polling, the workflow list, download and
 * scheduled cleanup of expired files. Storage goes to target/test-storage, the mock delay is cut
 * to 50 ms and cleanup runs every 200 ms, so jobs and sweeps finish well within the five-second
 * waits. Helpers upload one fixed byte array, post JSON, start a job and poll it until it leaves
 * QUEUED and RUNNING. Downloads are compared byte for byte with the upload.
 */
package qualevex.mllink.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(properties = {
    "mlink.ai.storage-root=target/test-storage",
    "mlink.ai.mock-delay-ms=50",
    "mlink.ai.cleanup-interval-ms=200"})
@AutoConfigureMockMvc
class ImageAIControllerTest
{
    // Starts with the PNG signature bytes. Every check compares stored or downloaded content with
    // this exact array.
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper objectMapper;

    @Test
    void uploadStoresTheFileAndRefusesAnEmptyOne() throws Exception
    {
        String imageId = upload();
        assertThat(imageId).startsWith("IMG_");
        // The upload is stored in the upload folder under its image id plus .png, with its bytes
        // unchanged.
        assertThat(Paths.get("target/test-storage/upload", imageId + ".png")).hasBinaryContent(PNG);

        // A zero-length part named file is refused with 400, success false and code INVALID_IMAGE.
        mvc.perform(multipart("/api/v1/image/upload").file(new MockMultipartFile("file", new byte[0])))
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.success").value(false))
            .andExpect(jsonPath("$.code").value("INVALID_IMAGE"));
    }

    @Test
    void removeBackgroundCompletesAndChecksTheImageId() throws Exception
    {
        // awaitDone gives up after five seconds and returns the last status, so a timeout shows up
        // here as a failed status check.
        JsonNode done = awaitDone(start("/background/remove", "{\"imageId\":\"" + upload() + "\"}"));
        assertThat(done.get("status").asText()).isEqualTo("COMPLETED");

        // An empty body has no imageId, which @NotBlank rejects; the expected answer is 400
        // BAD_REQUEST.
        postJson("/background/remove", "{}")
            .andExpect(status().isBadRequest())
            .andExpect(jsonPath("$.code").value("BAD_REQUEST"));
        // A well-formed id with no stored file gives 404 IMAGE_NOT_FOUND as a direct reply, so the
        // check happens when the job is started, not inside the job.
        postJson("/background/remove", "{\"imageId\":\"IMG_missing\"}")
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.code").value("IMAGE_NOT_FOUND"));
    }

    @Test
    void generateBackgroundCompletesAndChecksTheWorkflow() throws Exception
    {
        String imageId = upload();
        JsonNode done = awaitDone(start("/background/generate",
            "{\"imageId\":\"" + imageId + "\",\"workflow\":\"studio\",\"prompt\":\"desk\",\"negativePrompt\":\"blur\"}"));
        assertThat(done.get("status").asText()).isEqualTo("COMPLETED");

        // The image exists but the workflow name is unknown, so the expected answer is 404
        // WORKFLOW_NOT_FOUND.
        postJson("/background/generate", "{\"imageId\":\"" + imageId + "\",\"workflow\":\"beach\"}")
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.code").value("WORKFLOW_NOT_FOUND"));
    }

    @Test
    void removeTextCompletes() throws Exception
    {
        // mask and prompt are sent as plain text alongside the image id.
        JsonNode done = awaitDone(start("/text/remove",
            "{\"imageId\":\"" + upload() + "\",\"mask\":\"auto\",\"prompt\":\"clean\"}"));
        assertThat(done.get("status").asText()).isEqualTo("COMPLETED");
    }

    @Test
    void jobStatusGivesResultAndElapsedWhenCompleted() throws Exception
    {
        String jobId = start("/background/remove", "{\"imageId\":\"" + upload() + "\"}");
        // The first poll comes right after start. With a 50 ms delay the job should still be
        // QUEUED or RUNNING, and NON_NULL keeps resultImageId out of the JSON.
        JsonNode first = jobStatus(jobId);
        assertThat(first.get("success").asBoolean()).isTrue();
        assertThat(first.get("status").asText()).isIn("QUEUED", "RUNNING");
        assertThat(first.has("resultImageId")).isFalse();

        // On completion, progress is 100, a new IMG_ id names the result, and elapsed is no
        // smaller than the 50 ms mock delay.
        JsonNode done = awaitDone(jobId);
        assertThat(done.get("progress").asInt()).isEqualTo(100);
        assertThat(done.get("resultImageId").asText()).startsWith("IMG_");
        assertThat(done.get("elapsed").asLong()).isGreaterThanOrEqualTo(50);

        // An unknown job id gives 404 JOB_NOT_FOUND.
        mvc.perform(get("/api/v1/image/job/JOB_MISSING"))
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.code").value("JOB_NOT_FOUND"));
    }

    @Test
    void workflowsListsTheSeven() throws Exception
    {
        // Seven workflows in a fixed order, with studio first and named Studio.
        mvc.perform(get("/api/v1/image/workflows"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.items.length()").value(7))
            .andExpect(jsonPath("$.items[0].id").value("studio"))
            .andExpect(jsonPath("$.items[0].name").value("Studio"));
    }

    @Test
    void downloadGivesTheResultBytes() throws Exception
    {
        JsonNode done = awaitDone(start("/background/remove", "{\"imageId\":\"" + upload() + "\"}"));
        String resultImageId = done.get("resultImageId").asText();

        // The result comes back as an attachment named after its id plus .png, and its bytes equal
        // the uploaded ones.
        mvc.perform(get("/api/v1/image/download/" + resultImageId))
            .andExpect(status().isOk())
            .andExpect(header().string("Content-Disposition", "attachment; filename=\"" + resultImageId + ".png\""))
            .andExpect(content().bytes(PNG));
        mvc.perform(get("/api/v1/image/download/IMG_missing"))
            .andExpect(status().isNotFound())
            .andExpect(jsonPath("$.code").value("IMAGE_NOT_FOUND"));
    }

    @Test
    void cleanupSchedulerRemovesOnlyExpiredFiles() throws Exception
    {
        // A file uploaded just now must survive the sweep.
        Path fresh = Paths.get("target/test-storage/upload", upload() + ".png");
        // One expired file in each of the upload, temp and result folders, to show that the sweep
        // covers all three.
        Path[] old = {
            Paths.get("target/test-storage/upload/IMG_old.png"),
            Paths.get("target/test-storage/temp/IMG_old.png"),
            Paths.get("target/test-storage/result/IMG_old.png")};
        for (Path p : old)
        {
            // The folders already exist because storage init creates them at startup, as
            // TempImageStorageTest shows.
            Files.write(p, PNG);
            // Setting the modification time 25 hours back makes the sweep treat these files as
            // expired, while the fresh upload keeps the current time.
            Files.setLastModifiedTime(p, FileTime.from(Instant.now().minus(25, ChronoUnit.HOURS)));
        }

        // Polls every 100 ms for up to five seconds, which allows about 25 cleanup runs at 200 ms.
        // It stops once all three files are gone and fails the assertion if the deadline passes.
        long deadline = System.currentTimeMillis() + 5000;
        while (Files.exists(old[0]) || Files.exists(old[1]) || Files.exists(old[2]))
        {
            assertThat(System.currentTimeMillis()).as("expired files still there").isLessThan(deadline);
            Thread.sleep(100);
        }
        assertThat(fresh).exists();
    }

    // Uploads PNG as a.png with type image/png, expects 200, and returns imageId from the JSON
    // reply.
    private String upload() throws Exception
    {
        String body = mvc.perform(multipart("/api/v1/image/upload").file(new MockMultipartFile("file", "a.png", "image/png", PNG)))
            .andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(body).get("imageId").asText();
    }

    // Adds the /api/v1/image prefix and sends the body as JSON. Callers add their own
    // expectations.
    private ResultActions postJson(String path, String json) throws Exception
    {
        return mvc.perform(post("/api/v1/image" + path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    // Expects 200 and a job id starting with JOB_, and returns that id.
    private String start(String path, String json) throws Exception
    {
        String body = postJson(path, json).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String jobId = objectMapper.readTree(body).get("jobId").asText();
        assertThat(jobId).startsWith("JOB_");
        return jobId;
    }

    private JsonNode jobStatus(String jobId) throws Exception
    {
        return objectMapper.readTree(mvc.perform(get("/api/v1/image/job/" + jobId))
            .andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString());
    }

    // Polls every 20 ms while the status is QUEUED or RUNNING, for at most five seconds. It
    // returns the last reply even if the job is still running, so the caller's status check fails
    // with the actual state.
    private JsonNode awaitDone(String jobId) throws Exception
    {
        long deadline = System.currentTimeMillis() + 5000;
        JsonNode node = jobStatus(jobId);
        while (node.get("status").asText().matches("QUEUED|RUNNING") && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
            node = jobStatus(jobId);
        }
        return node;
    }
}
