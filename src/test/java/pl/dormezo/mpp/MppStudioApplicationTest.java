package pl.dormezo.mpp;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program starts with its real configuration, and answers /health, /version and /.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class MppStudioApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void healthVersionAndScreensAnswer() {
        assertThat(rest.getForObject("/health", String.class)).isNotBlank();
        assertThat(rest.getForObject("/version", String.class)).contains("1.0.0-SNAPSHOT");

        // / redirects to /app, where the screens start
        assertThat(rest.getForObject("/", String.class)).contains("pl.dormezo.mpp.widgetset.HyperonWidgetSet");
    }
}
