/*
 * Calls the FastAPI internal endpoints over HTTP for the three inference operations, turning each
 * command into a JSON body of image id, paths and operation fields. Each operation builds its body
 * with baseBody, then post sends it with the shared headers, retries 5xx and connection errors
 * with a growing pause, and parses the reply into a CompletedInferenceResult. Error replies become
 * an InferenceException whose code comes from the body's code field when it matches an
 * ExceptionCode. The base URL, token, retry count and RestTemplate are fixed at construction and
 * shared read-only by every call.
 */
package qualevex.mllink.ai.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.ai.client.command.InferenceGenerateBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveTextCommand;
import qualevex.mllink.ai.common.ExceptionCode;
import qualevex.mllink.ai.config.InferenceProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * FastAPI 내부 엔드포인트 동기 호출.
 * <ul>
 *   <li>POST /internal/background/remove</li>
 *   <li>POST /internal/background/generate</li>
 *   <li>POST /internal/text/remove</li>
 * </ul>
 * 요청마다 imagePath / resultPath를 전달한다. 5xx 및 연결 오류는 재시도하고, 4xx는 즉시 실패 처리한다.
 */
public class HttpInferenceClient implements InferenceClient {

    private static final Logger log = LoggerFactory.getLogger(HttpInferenceClient.class);

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String baseUrl;
    /**
     * Sent as X-Internal-Token only when non-empty; a missing setting becomes the empty string, so
     * no header is added.
     */
    private final String internalToken;
    /**
     * Extra attempts after the first; a negative setting is clamped to 0, so post makes retry + 1
     * attempts.
     */
    private final int retry;

    public HttpInferenceClient(InferenceProperties properties, ObjectMapper objectMapper) {
        InferenceProperties.Http http = properties.getHttp();
        this.baseUrl = trimTrailingSlash(http.getBaseUrl() == null ? "" : http.getBaseUrl().trim());
        this.internalToken = http.getInternalToken() == null ? "" : http.getInternalToken().trim();
        this.retry = Math.max(0, http.getRetry());
        this.objectMapper = objectMapper != null ? objectMapper : new ObjectMapper();

        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(http.getConnectTimeoutMs());
        factory.setReadTimeout(http.getReadTimeoutMs());
        factory.setOutputStreaming(false); // 스트리밍 모드에서는 401 응답 본문(code)이 사라진다
        this.restTemplate = new RestTemplate(factory);

        // The check runs after trimming, so a blank base URL also fails construction.
        if (baseUrl.isEmpty()) {
            throw new IllegalStateException("mlink.ai.http.base-url is empty");
        }
    }

    /** 원격 FastAPI의 name / version / provider 정보를 로그로 남긴다. */
    public void logRemoteVersion() {
        // Any failure, including a non-JSON body, is only logged as a warning and is not rethrown.
        try {
            ResponseEntity<String> resp = restTemplate.exchange(
                    baseUrl + "/internal/version",
                    HttpMethod.GET,
                    new HttpEntity<Void>(headers(false)),
                    String.class);
            JsonNode body = objectMapper.readTree(resp.getBody());
            log.info("Connected FastAPI name={} version={} provider={}",
                    text(body, "name"),
                    text(body, "version"),
                    text(body, "provider"));
        } catch (Exception e) {
            log.warn("FastAPI version check failed ({}): {}", baseUrl, e.getMessage());
        }
    }

    @Override
    public CompletedInferenceResult removeBackground(InferenceRemoveBackgroundCommand command) {
        // Sends only the four base fields; generateBackground and removeText add their own fields
        // to the same map.
        Map<String, Object> body = baseBody(command.getImageId(), command.getImagePath(),
                command.getResultImageId(), command.getResultPath());
        return post("/internal/background/remove", body);
    }

    @Override
    public CompletedInferenceResult generateBackground(InferenceGenerateBackgroundCommand command) {
        Map<String, Object> body = baseBody(command.getImageId(), command.getImagePath(),
                command.getResultImageId(), command.getResultPath());
        // Extra fields are added after the base ones, and null command values are still put into
        // the map as keys.
        body.put("workflow", command.getWorkflow());
        body.put("prompt", command.getPrompt());
        body.put("negativePrompt", command.getNegativePrompt());
        return post("/internal/background/generate", body);
    }

    @Override
    public CompletedInferenceResult removeText(InferenceRemoveTextCommand command) {
        Map<String, Object> body = baseBody(command.getImageId(), command.getImagePath(),
                command.getResultImageId(), command.getResultPath());
        body.put("mask", command.getMask());
        body.put("prompt", command.getPrompt());
        return post("/internal/text/remove", body);
    }

    private Map<String, Object> baseBody(String imageId, String imagePath,
                                         String resultImageId, String resultPath) {
        // LinkedHashMap keeps the JSON fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("imageId", imageId);
        body.put("imagePath", imagePath);
        body.put("resultImageId", resultImageId);
        body.put("resultPath", resultPath);
        return body;
    }

    /**
     * Returns on the first 2xx response. A 4xx or an unusable success body ends the call at once,
     * while 5xx, connection and other errors are retried.
     */
    private CompletedInferenceResult post(String path, Map<String, Object> body) {
        String url = baseUrl + path;
        RuntimeException lastError = null;
        // With retry = 2 this makes 3 attempts, pausing 100, 200 and 300 ms after each failed
        // retryable one.
        int attempts = retry + 1;

        for (int i = 0; i < attempts; i++) {
            try {
                // Headers are rebuilt on each attempt, while the same body map is reused.
                HttpEntity<Map<String, Object>> entity = new HttpEntity<Map<String, Object>>(body, headers(true));
                ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
                return parseSuccess(response.getBody());
            } catch (HttpStatusCodeException e) {
                // Client errors end the loop without a retry and carry the server's code and
                // message.
                if (e.getStatusCode().is4xxClientError()) {
                    throw mapHttpError(e);
                }
                // Only the latest server error is kept; it is thrown if every attempt fails.
                lastError = mapHttpError(e);
                log.warn("FastAPI {} returned {} (attempt {}/{}): {}",
                        path, e.getStatusCode().value(), i + 1, attempts, e.getResponseBodyAsString());
            } catch (ResourceAccessException e) {
                // Timeouts and failed connections arrive as ResourceAccessException and are
                // reported as AI_TIMEOUT.
                lastError = new InferenceException(ExceptionCode.AI_TIMEOUT, e.getMessage(), e);
                log.warn("FastAPI {} access error (attempt {}/{}): {}", path, i + 1, attempts, e.getMessage());
            } catch (InferenceException e) {
                throw e;
            } catch (Exception e) {
                lastError = new InferenceException(ExceptionCode.AI_FAILED, e.getMessage(), e);
                log.warn("FastAPI {} failed (attempt {}/{}): {}", path, i + 1, attempts, e.getMessage());
            }
            sleepBackoff(i);
        }

        // Every value stored in lastError is an InferenceException, so the last one is rethrown
        // with its code intact.
        if (lastError instanceof InferenceException) {
            throw (InferenceException) lastError;
        }
        throw new InferenceException(ExceptionCode.AI_FAILED,
                lastError == null ? "FastAPI call failed" : lastError.getMessage(), lastError);
    }

    /**
     * Requires a non-empty resultImageId. elapsedMs stays null when absent or JSON null, and
     * provider and message may be null.
     */
    private CompletedInferenceResult parseSuccess(String json) {
        try {
            JsonNode root = objectMapper.readTree(json);
            String resultImageId = text(root, "resultImageId");
            if (resultImageId == null || resultImageId.isEmpty()) {
                throw new InferenceException(ExceptionCode.AI_FAILED, "Missing resultImageId in FastAPI response");
            }
            Long elapsedMs = null;
            if (root.hasNonNull("elapsedMs")) {
                elapsedMs = root.get("elapsedMs").asLong();
            }
            return new CompletedInferenceResult(
                    resultImageId,
                    elapsedMs,
                    text(root, "provider"),
                    text(root, "message"));
        } catch (InferenceException e) {
            throw e;
        } catch (Exception e) {
            throw new InferenceException(ExceptionCode.AI_FAILED, "Invalid FastAPI response: " + e.getMessage(), e);
        }
    }

    /**
     * Starts from AI_FAILED and the HTTP status text, then takes code and message from a JSON
     * error body when present. For example, {"code":"UNAUTHORIZED"} on a 401 resolves to
     * BAD_REQUEST unless some ExceptionCode has that code.
     */
    private InferenceException mapHttpError(HttpStatusCodeException e) {
        String code = ExceptionCode.AI_FAILED.getCode();
        String message = e.getStatusText();
        try {
            JsonNode root = objectMapper.readTree(e.getResponseBodyAsString());
            if (root.hasNonNull("code")) {
                code = root.get("code").asText();
            }
            if (root.hasNonNull("message")) {
                message = root.get("message").asText();
            }
        } catch (Exception ignore) {
            if (e.getResponseBodyAsString() != null && !e.getResponseBodyAsString().isEmpty()) {
                message = e.getResponseBodyAsString();
            }
        }
        return new InferenceException(resolveCode(code), message);
    }

    /**
     * Matches the code string against each ExceptionCode, ignoring case; unknown codes fall back
     * to AI_FAILED.
     */
    private static ExceptionCode resolveCode(String code) {
        if (code == null) {
            return ExceptionCode.AI_FAILED;
        }
        for (ExceptionCode c : ExceptionCode.values()) {
            if (c.getCode().equalsIgnoreCase(code)) {
                return c;
            }
        }
        // This check comes after the enum scan, so an ExceptionCode whose code is UNAUTHORIZED
        // would take precedence.
        if ("UNAUTHORIZED".equalsIgnoreCase(code)) {
            return ExceptionCode.BAD_REQUEST;
        }
        return ExceptionCode.AI_FAILED;
    }

    /**
     * Content-Type is set only for POST bodies, while Accept is JSON for every call.
     */
    private HttpHeaders headers(boolean json) {
        HttpHeaders headers = new HttpHeaders();
        if (json) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        if (!internalToken.isEmpty()) {
            headers.set("X-Internal-Token", internalToken);
        }
        return headers;
    }

    /**
     * Returns null for a missing or JSON-null field, and otherwise the field as text, so numbers
     * come back in their string form.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        return node.get(field).asText();
    }

    private static String trimTrailingSlash(String url) {
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Waits 100 ms times the 1-based attempt number. On interrupt it restores the flag and returns
     * early, and the loop continues.
     */
    private static void sleepBackoff(int attemptIndex) {
        try {
            Thread.sleep(100L * (attemptIndex + 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
