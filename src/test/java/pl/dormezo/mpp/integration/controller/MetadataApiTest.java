/*
 * Calls the metadata and function REST paths of the running server with HTTP Basic admin
 * credentials. The function helper stores a one-argument function on DEFAULT through
 * FunctionManager and returns its id, which the tests then request over REST. A Groovy function
 * checks the details and metadata listings, and the test also checks a JSON POST with no body. A
 * Rhino function whose argument is not ctx checks the argument list. A test with no user setup
 * checks that REST paths reject missing or wrong credentials and that the Swagger 2.0 document is
 * served.
 */
package pl.dormezo.mpp.integration.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.FunctionManager;

/**
 * The metadata paths, the function details (also of a function without the context argument), the HTTP Basic guard
 * of the REST paths and the Swagger document.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class MetadataApiTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private FunctionManager functions;

    /**
     * createFunctionBody wraps the body for the given type with a single named argument. The id
     * returned by createOrUpdateFunction is what the /function?ids= requests use.
     */
    private int function(String code, FunctionType type, String argument, String body) {
        FunctionDto f = new FunctionDto(0, code, type.code());
        f.setImpl(FunctionFactory.createFunctionBody(type, List.of(argument), body));
        return functions.createOrUpdateFunction(f, "DEFAULT");
    }

    @Test
    @WithUserDetails("admin")
    void metadataIsRead() {
        int id = function("rest.meta.fn", FunctionType.GROOVY, "ctx", "return 7\n");
        TestRestTemplate api = rest.withBasicAuth("admin", "admin");

        assertThat(api.getForObject("/function?ids=" + id, String.class)).contains("\"code\":\"rest.meta.fn\"", "return 7");
        assertThat(api.getForObject("/metadata/functions", String.class)).contains("\"code\":\"rest.meta.fn\"");
        // The profile list must start with DEFAULT, the profile every function here is stored on.
        assertThat(api.getForObject("/metadata/all", String.class)).contains("\"profiles\":[\"DEFAULT\"");
        assertThat(api.getForEntity("/domain/DEFAULT/paths", String.class).getBody()).startsWith("{\"paths\":[");

        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        // The request declares JSON but sends no body, so the server answers 400 with its own
        // message.
        ResponseEntity<String> noBody = api.postForEntity("/parameter/metadata", new HttpEntity<>(json), String.class);
        assertThat(noBody.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(noBody.getBody()).contains("Request body missing or malformed");
    }

    @Test
    @WithUserDetails("admin")
    void rhinoFunctionWithoutContextArgumentShowsItsArguments() {
        // The argument is named x instead of ctx, so the details must still list it, typed as
        // java.lang.Object.
        int id = function("rest.meta.rhino", FunctionType.RHINO, "x", "return x;");

        assertThat(rest.withBasicAuth("admin", "admin").getForObject("/function?ids=" + id, String.class))
                .contains("\"arguments\":[\"java.lang.Object x\"]");
        // Marking the function for deletion removes it from what later tests see.
        functions.markFunctionsToDelete(List.of(id));
    }

    @Test
    void restNeedsCredentialsAndSwaggerAnswers() {
        // Plain rest carries no credentials, so the metadata path answers 401.
        assertThat(rest.getForEntity("/metadata/all", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.withBasicAuth("admin", "wrong").getForEntity("/function", String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        // The Swagger document is fetched without credentials and must list both an execution path
        // and a templated work-session path.
        assertThat(rest.getForObject("/v2/api-docs", String.class)).contains("\"swagger\":\"2.0\"", "\"/execution/execute\"", "\"/workSession/remote/create/{ttlSeconds}\"");
    }
}
