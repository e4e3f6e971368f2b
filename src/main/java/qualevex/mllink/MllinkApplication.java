/*
 * Starts the Spring Boot application, and @EnableScheduling lets @Scheduled methods in scanned
 * beans run on a timer.
 */
package qualevex.mllink;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class MllinkApplication {

    public static void main(String[] args) {
        SpringApplication.run(MllinkApplication.class, args);
    }
}
