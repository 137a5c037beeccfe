/*
 * Requests the profiler and function report pages with no credentials and checks each for a marker
 * of its template. The second test creates a Groovy function in profile DEFAULT, clears the engine
 * function statistics, runs the function over REST and reads the counters back.
 */
package pl.dormezo.mpp.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.FunctionManager;

/**
 * The profiler and function report pages answer, /profiler and /sonar/report through their templates; the
 * engine page counts the calls and loads of a function run over REST.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ProfilerPagesTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void profilerAndReportPagesAnswer() {
        assertThat(rest.getForObject("/profiler", String.class)).contains("href=\"profiler/usage/jdbc\"");
        // This call gives the HTTP usage page a /health key, which the HEALTH filter then finds as
        // its single match.
        rest.getForObject("/health", String.class);
        assertThat(rest.getForObject("/profiler/usage/http?filter=HEALTH", String.class)).contains("filtered keys: 1", "/health");
        assertThat(rest.getForObject("/profiler/usage/jdbc/clear", String.class)).contains("<th>sql</th>");
        assertThat(rest.getForObject("/profiler/usage/engine/function", String.class)).contains("load statistics");
        assertThat(rest.getForObject("/profiler/core/sha1check", String.class)).contains("sha1 check job report");
        assertThat(rest.getForObject("/sonar/text", String.class)).contains("function report");
        assertThat(rest.getForObject("/sonar/report", String.class)).contains("<h3>Function report</h3>", "functions: ");
    }

    @Test
    @WithUserDetails("admin")
    void engineFunctionPageCountsCallsAndLoads(@Autowired FunctionManager functions) {
        FunctionDto f = new FunctionDto(0, "prof.engine.fn", FunctionType.GROOVY.code());
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("ctx"), "return 7\n"));
        functions.createOrUpdateFunction(f, "DEFAULT");
        // Clearing first makes the listed counts start from zero, so they reflect only the two
        // runs below.
        rest.getForObject("/profiler/usage/engine/function/clear", String.class);
        for (int i = 0; i < 2; i++) {
            rest.withBasicAuth("admin", "admin").postForObject("/execution/execute", Map.of("ctx", Map.of("properties", List.of()),
                    "elements", List.of(Map.of("type", "FUNCTION", "code", "prof.engine.fn"))), String.class);
        }
        // Each section must list one entry. For two runs the function shows a call count of 2 but
        // a load count of 1, meaning only one load across both runs.
        assertThat(rest.getForObject("/profiler/usage/engine/function", String.class))
                .containsPattern("brutto\\) \\(1\\):\\s+prof\\.engine\\.fn\\S*\\s+count=\\s+2 ")
                .containsPattern("load statistics \\(1\\):\\s+prof\\.engine\\.fn\\S*\\s+count=\\s+1 ");
    }
}
