/*
 * Runs JobManager and the HTTP inference client against a JDK HttpServer on a random loopback
 * port. The server is started in a static block before the Spring context, so its port can be
 * supplied as base-url. The handler counts hits and records the X-Internal-Token header in shared
 * concurrent maps, which the tests check. The first test runs all three job kinds and compares the
 * copied result bytes; the other two call removeBackground directly to check error codes and retry
 * counts.
 */
package qualevex.mllink.ai.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import qualevex.mllink.ai.client.command.InferenceRemoveBackgroundCommand;
import qualevex.mllink.ai.common.ExceptionCode;
import qualevex.mllink.ai.dto.response.JobStatusResponse;
import qualevex.mllink.ai.job.ImageJobStatus;
import qualevex.mllink.ai.job.JobManager;
import qualevex.mllink.ai.storage.TempImageStorage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 작업 8: mlink.ai.provider=http 로 테스트 안의 작은 HTTP 서버(FastAPI 대역)를 호출한다.
 * 요청의 imageId 에 따라 서버가 401, 500, resultImageId 없는 200, 또는 복사 후 200을 돌려준다.
 */
@SpringBootTest(properties = {
        "mlink.ai.provider=http",
        "mlink.ai.http.internal-token=t0ken",
        "mlink.ai.http.retry=2",
        "mlink.ai.storage-root=target/test-storage"})
class HttpInferenceClientTest {

    static final HttpServer server;
    // Successful IMG_ requests are keyed by path and error cases by their imageId, so each
    // scenario has its own counter. The keys never collide across tests, so the counts stay exact
    // in any test order.
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    // Last token seen per path. String.valueOf turns a missing header into the text null.
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    static {
        try {
            // Port 0 makes the operating system pick a free port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
        // A single handler answers every path under /internal/.
        server.createContext("/internal/", HttpInferenceClientTest::handle);
        server.start();
    }

    @DynamicPropertySource
    static void baseUrl(DynamicPropertyRegistry registry) {
        // The supplier runs when the context starts, after the static block has bound the port.
        registry.add("mlink.ai.http.base-url", () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Autowired
    TempImageStorage storage;

    @Autowired
    JobManager jobManager;

    @Autowired
    InferenceClient inferenceClient;

    @Test
    void jobsRunOnTheInferenceServer() throws Exception {
        // The handler copies the stored upload to the requested result path, so every result must
        // equal these five bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9};
        String imageId = storage.saveUpload(new MockMultipartFile("file", png));
        // Three jobs of different kinds on the same upload. Each should reach its own endpoint
        // exactly once.
        String[] jobIds = {
                jobManager.startRemoveBackground(imageId).getJobId(),
                jobManager.startGenerateBackground(imageId, "white", "p", "n").getJobId(),
                jobManager.startRemoveText(imageId, "m", "p").getJobId()};

        for (String jobId : jobIds) {
            JobStatusResponse status = jobManager.getStatus(jobId);
            // Up to 250 polls 20 ms apart, about five seconds. The loop stops early on COMPLETED
            // or FAILED.
            for (int i = 0; i < 250 && status.getStatus() != ImageJobStatus.COMPLETED && status.getStatus() != ImageJobStatus.FAILED; i++) {
                Thread.sleep(20);
                status = jobManager.getStatus(jobId);
            }
            // The job message is used as the assertion description, so a failed job shows the
            // reason.
            assertThat(status.getStatus()).as(status.getMessage()).isEqualTo(ImageJobStatus.COMPLETED);
            assertThat(Files.readAllBytes(storage.resolveExisting(status.getResultImageId()))).isEqualTo(png);
        }
        // One hit per endpoint shows that successful calls are not repeated.
        assertThat(hits).containsEntry("/internal/background/remove", 1)
                .containsEntry("/internal/background/generate", 1)
                .containsEntry("/internal/text/remove", 1);
        // The configured internal token is sent in the X-Internal-Token header.
        assertThat(tokens).containsEntry("/internal/background/remove", "t0ken");
    }

    @Test
    void a4xxKeepsItsCodeAndIsNotRetriedA5xxIsRetried() {
        // A 401 becomes BAD_REQUEST and is tried only once, because client errors are not retried.
        assertThatThrownBy(() -> remove("E401"))
                .isInstanceOfSatisfying(InferenceException.class, e -> assertThat(e.getCode()).isEqualTo(ExceptionCode.BAD_REQUEST));
        assertThat(hits).containsEntry("E401", 1);

        // A 500 becomes AI_FAILED after three tries: the first attempt plus retry=2.
        assertThatThrownBy(() -> remove("E500"))
                .isInstanceOfSatisfying(InferenceException.class, e -> assertThat(e.getCode()).isEqualTo(ExceptionCode.AI_FAILED));
        assertThat(hits).containsEntry("E500", 3);
    }

    @Test
    void anAnswerWithoutResultImageIdFails() {
        // A 200 reply without resultImageId still fails as AI_FAILED, and the message names the
        // missing field.
        assertThatThrownBy(() -> remove("NOID"))
                .isInstanceOfSatisfying(InferenceException.class, e -> {
                    assertThat(e.getCode()).isEqualTo(ExceptionCode.AI_FAILED);
                    assertThat(e.getMessage()).contains("resultImageId");
                });
    }

    // The image path points at a file that does not exist. Only the handler's success branch reads
    // imagePath, and the E401, E500 and NOID cases never reach it.
    private CompletedInferenceResult remove(String imageId) {
        return inferenceClient.removeBackground(new InferenceRemoveBackgroundCommand(imageId,
                "target/test-storage/none.png", "IMG_r", "target/test-storage/result/IMG_r.png"));
    }

    // Non-POST requests get the default JSON with 200. A POST body needs imageId, and the success
    // branch also reads imagePath, resultPath and resultImageId.
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "{\"name\":\"test\",\"version\":\"1\",\"provider\":\"test\"}";
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonNode body = new ObjectMapper().readTree(exchange.getRequestBody());
            String imageId = body.get("imageId").asText();
            hits.merge(imageId.startsWith("IMG_") ? path : imageId, 1, Integer::sum);
            tokens.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("X-Internal-Token")));
            if (imageId.equals("E401")) {
                status = 401;
                answer = "{\"code\":\"UNAUTHORIZED\",\"message\":\"bad token\"}";
            } else if (imageId.equals("E500")) {
                status = 500;
                answer = "{\"message\":\"boom\"}";
            } else if (imageId.equals("NOID")) {
                answer = "{\"provider\":\"test\"}";
            } else {
                // Creates the parent folders, then copies. Files.copy is called without
                // REPLACE_EXISTING, so an existing target makes it throw.
                Path result = Paths.get(body.get("resultPath").asText());
                Files.createDirectories(result.getParent());
                Files.copy(Paths.get(body.get("imagePath").asText()), result);
                answer = "{\"resultImageId\":\"" + body.get("resultImageId").asText() + "\",\"elapsedMs\":1}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The declared length is the UTF-8 byte count, which for non-ASCII text can differ from
        // the character count.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
