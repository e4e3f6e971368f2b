/*
 * Chooses the InferenceClient implementation from InferenceProperties and defines the thread pool
 * that JobManager uses to run inference jobs. The HTTP provider is checked before the mock one. If
 * neither applies, bean creation throws, and the application context does not start.
 */
package qualevex.mllink.ai.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import qualevex.mllink.ai.client.HttpInferenceClient;
import qualevex.mllink.ai.client.InferenceClient;
import qualevex.mllink.ai.client.MockInferenceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(InferenceProperties.class)
public class InferenceConfiguration
{
    private static final Logger log = LoggerFactory.getLogger(InferenceConfiguration.class);

    @Bean
    public InferenceClient inferenceClient(InferenceProperties properties, ObjectMapper objectMapper)
    {
        if (properties.isHttp())
        {
            HttpInferenceClient client = new HttpInferenceClient(properties, objectMapper);
            log.info("InferenceClient=HttpInferenceClient baseUrl={}", properties.getHttp().getBaseUrl());
            // Called once while the bean is being built, so it runs during application startup.
            client.logRemoteVersion();
            return client;
        }

        if (properties.isMock())
        {
            log.info("InferenceClient=MockInferenceClient");
            // Each mock call is delayed by the configured number of milliseconds.
            return new MockInferenceClient(properties.getMockDelayMs());
        }

        throw new IllegalStateException(
            "Unsupported mlink.ai.provider='" + properties.getProvider() + "'. Use mock or http.");
    }

    @Bean(name = "aiJobExecutor")
    public Executor aiJobExecutor()
    {
        // With four threads, at most four inferences run at once. Further jobs wait in the pool's
        // unbounded queue and keep status QUEUED until a thread takes them.
        return Executors.newFixedThreadPool(4);
    }
}
