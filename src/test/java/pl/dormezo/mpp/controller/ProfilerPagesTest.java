package pl.dormezo.mpp.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job R2: the profiler and function report pages answer, /profiler and /sonar/report through their templates.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ProfilerPagesTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void profilerAndReportPagesAnswer() {
        assertThat(rest.getForObject("/profiler", String.class)).contains("href=\"profiler/usage/jdbc\"");
        rest.getForObject("/health", String.class);
        assertThat(rest.getForObject("/profiler/usage/http?filter=HEALTH", String.class)).contains("filtered keys: 1", "/health");
        assertThat(rest.getForObject("/profiler/usage/jdbc/clear", String.class)).contains("<th>sql</th>");
        assertThat(rest.getForObject("/profiler/usage/engine/function", String.class)).contains("load statistics");
        assertThat(rest.getForObject("/profiler/core/sha1check", String.class)).contains("sha1 check job report");
        assertThat(rest.getForObject("/sonar/text", String.class)).contains("function report");
        assertThat(rest.getForObject("/sonar/report", String.class)).contains("<h3>Function report</h3>", "functions: ");
    }
}
