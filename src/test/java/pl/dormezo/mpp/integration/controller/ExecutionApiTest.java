/*
 * Starts the full server on a random port and calls the execution and simulation REST paths with
 * HTTP Basic admin credentials. The first test pushes Groovy functions through a PATCH to /push
 * and runs one directly and in single and multi simulations. It then defines a context model type
 * on DEFAULT so that a simulation can read a property the request omits, deletes the type, and
 * sees the request refused. The second test creates a pre-process function and an algorithm
 * function through FunctionManager and checks the value the first sets in the context.
 */
package pl.dormezo.mpp.integration.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

/**
 * A function pushed from the IDE plugin runs remotely and drives a simulation, also one that reads a
 * property the request leaves out; values a simulation's pre-process function sets in the context reach its algorithm.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ExecutionApiTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ContextTypesDefinitionService context;

    @Test
    @WithUserDetails("admin")
    void pushedFunctionExecutesAndSimulates() throws Exception {
        // PATCH needs the JDK client: the plain URL connection of TestRestTemplate cannot send it
        HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/push"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString("""
                        {"operations":[{"id":2,"details":{"type":"FUNCTION","op":"CREATE","value":{"type":"GROOVY"}}},
                        {"id":1,"details":{"type":"FUNCTION","op":"CREATE","value":{"code":"rest.exec.fn","type":"GROOVY",
                        "args":["ctx","year"],"body":"def y = binding.variables.year; y == null ? 'x=' + ctx.get('x') : [totalCapital: 100 * y]"}}},
                        {"id":3,"details":{"type":"FUNCTION","op":"CREATE","value":{"code":"rest.exec.unset","type":"GROOVY",
                        "args":["ctx","year"],"body":"[totalCapital: (ctx.get('policy.sum') ?: 0) + binding.variables.year]"}}}]}
                        """)).build(), HttpResponse.BodyHandlers.ofString());
        // The response is 200 even though one operation fails, because each operation's outcome is
        // reported separately in the body, keyed by its id.
        assertThat(pushed.statusCode()).isEqualTo(200);
        // Operation 2 has no code, so it gets an ERROR with a message, while operation 1 succeeds.
        assertThat(pushed.body()).contains("{\"id\":1,\"status\":\"OK\"}", "{\"id\":2,\"status\":\"ERROR\",\"message\":\"Field code is required\"}");

        TestRestTemplate api = rest.withBasicAuth("admin", "admin");
        // The execute path binds no year, so the function returns the text branch, 'x=' plus ctx
        // x. That gives "x=5".
        assertThat(api.postForObject("/execution/execute", Map.of("ctx", Map.of("properties", List.of(Map.of("key", "x", "value", "5"))),
                "elements", List.of(Map.of("type", "FUNCTION", "code", "rest.exec.fn"))), String.class)).contains("\"resultValue\":\"x=5\"");

        // With a two-year term the last year reported is 2, so the map branch gives 100 * 2 = 200.
        assertThat(api.postForObject("/simulation/execute", Map.of("productCode", "P", "insuranceTermInYears", 2,
                "algorithmFunction", "rest.exec.fn"), String.class)).contains("\"yearNumber\":2", "\"totalCapital\":200", "\"error\":false");
        // One request carries an existing function and an unknown one. The existing one still
        // yields 100 * 1 = 100, and the unknown one reports its own message.
        assertThat(api.postForObject("/simulation/executeMulti", List.of(Map.of("insuranceTermInYears", 1, "algorithmFunction", "rest.exec.fn"),
                Map.of("insuranceTermInYears", 1, "algorithmFunction", "rest.exec.none")), String.class))
                .contains("\"totalCapital\":100", "Function not found or unavailable for user: rest.exec.none");

        // a property the request leaves out reads as missing, typed by the profile's context model; a profile without one is refused
        ContextTypeDto model = new ContextTypeDto();
        model.setName("ExecModel");
        model.setContextModel(true);
        // The returned id is kept so that exactly this type can be deleted afterwards.
        int modelId = context.defineType("DEFAULT", model);
        // The product code is DEFAULT, the profile that holds the model just defined. policy.sum
        // is not sent, so the elvis operator turns it into 0, and 0 + year 1 = 1.
        Map<String, Object> unset = Map.of("productCode", "DEFAULT", "insuranceTermInYears", 1, "algorithmFunction", "rest.exec.unset");
        // The trailing comma after 1 keeps values such as 10 or 100 from matching.
        assertThat(api.postForObject("/simulation/execute", unset, String.class)).contains("\"totalCapital\":1,", "\"error\":false");
        // With the profile's context model gone, the same request must be refused with the profile
        // named in the message.
        context.deleteTypeAndItsAttributes(modelId, "DEFAULT");
        assertThat(api.postForObject("/simulation/execute", unset, String.class)).contains("Cannot find context for profile DEFAULT");
    }

    @Test
    @WithUserDetails("admin")
    void preProcessValuesReachTheAlgorithm(@Autowired FunctionManager functions) {
        // The pre-process function sets rate to 3 and returns null. The algorithm returns rate *
        // year, so a two-year simulation gives 3 * 2 = 6.
        for (String[] fn : new String[][] {{"sim.pre.fn", "ctx.set('rate', 3)\nreturn null\n"},
                {"sim.alg.fn", "return [totalCapital: ctx.getNumber('rate') * binding.variables.year]\n"}}) {
            FunctionDto f = new FunctionDto(0, fn[0], FunctionType.GROOVY.code());
            f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("ctx", "year"), fn[1]));
            functions.createOrUpdateFunction(f, "DEFAULT");
        }
        // The expected text fixes the field order, with zero premium and zero fees before
        // totalCapital, because neither function returns them.
        assertThat(rest.withBasicAuth("admin", "admin").postForObject("/simulation/execute", Map.of("productCode", "P",
                "insuranceTermInYears", 2, "preProcessFunction", "sim.pre.fn", "algorithmFunction", "sim.alg.fn"), String.class))
                .contains("\"yearNumber\":2,\"totalPaidInPremiumAmount\":0,\"totalFees\":0,\"totalCapital\":6", "\"error\":false");
    }
}
