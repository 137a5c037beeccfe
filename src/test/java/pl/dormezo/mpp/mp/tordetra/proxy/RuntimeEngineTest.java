/*
 * Builds parameters and functions through the manager and CRUD services, then evaluates them in
 * several ways: directly through ParamService and MpService, through the Groovy and Rhino function
 * testers, and over HTTP through /execution/execute on the random port. The helpers do their
 * creation inside WorkSessionBinder.executeWithBoundSession, and the assertions then read values
 * back from the engine. Each test passes its own codes to the helpers.
 */
package pl.dormezo.mpp.mp.tordetra.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.function.groovy.GroovyTestInvoker;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.RhinoTestInvoker;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

/**
 * The engine set up at start, the function tester and remote execution: parameters and
 * functions made through the services the screens use are evaluated by the engine in the user's session.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class RuntimeEngineTest {

    /**
     * paramService is called without a profile name and mpService with "DEFAULT"; the first test
     * expects both to return rows of the same parameter.
     */
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private WorkSessionBinder binder;
    @Autowired
    private ParamService paramService;
    @Autowired
    private MpService mpService;
    /**
     * The testers take a bare function body and report its result, its log output and its error
     * messages.
     */
    @Autowired
    private GroovyTestInvoker groovyTester;
    @Autowired
    private RhinoTestInvoker rhinoTester;
    /**
     * Sends requests to the application on the random port that SpringBootTest chose.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * The code also serves as label and source, so a context property of the same name feeds the
     * level; the matcher decides how a cell is compared with that property.
     */
    private static InputLevelDto in(String code, String matcher) {
        InputLevelDto l = new InputLevelDto();
        l.setCode(code);
        l.setLabel(code);
        l.setType("string");
        l.setMatcher(matcher);
        l.setSource(code);
        return l;
    }

    /** A rate by product (exact) and region (a list), with rows as the matrix screen adds them. */
    private String rateParameter(String code) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel("<no label>");
        // Product uses the "default" matcher and region uses "in", so a region cell such as "N,S"
        // lists several accepted values.
        p.addInputLevel(in("product", "default"));
        p.addInputLevel(in("region", "in"));
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("rate");
        out.setLabel("rate");
        out.setType("number");
        p.addOutputLevel(out);
        // Row insertion needs the id returned by createParameter, so both steps run in this order
        // inside one bound session.
        binder.executeWithBoundSession(true, () -> {
            int pid = parameters.createParameter(p, "DEFAULT").getId();
            // CAR with region N or S gives 1.5, CAR with E gives 1.1, and HOME with a blank region
            // gives 0.3.
            crud.addRows(pid, List.of(new String[] {"CAR", "N,S", "1.5"}, new String[] {"CAR", "E", "1.1"},
                    new String[] {"HOME", "", "0.3"}));
        });
        return code;
    }

    private String function(String code, FunctionType type, String body) {
        FunctionDto f = new FunctionDto(0, code, type.code());
        // The body is wrapped with the parameters ctx, a and b, which is why the test bodies can
        // name them.
        f.setImpl(FunctionFactory.createFunctionBody(type, List.of("ctx", "a", "b"), body));
        binder.executeWithBoundSession(true, () -> functions.createOrUpdateFunction(f, "DEFAULT"));
        return code;
    }

    private static OblevikContext ctx(String product, String region) {
        // Only product and region are set, the two properties that the rate parameter's levels
        // read.
        return new OblevikContext().set("product", product).set("region", region);
    }

    @Test
    void parameterValueFollowsTheMatchingRow() {
        String code = rateParameter("rt.rate");

        // S is in the first row's list "N,S", so exactly one row comes back, with rate 1.5.
        ParamValue car = paramService.get(code, ctx("CAR", "S"));
        assertThat(car.size()).isEqualTo(1);
        assertThat(car.row(0).getString("rate")).isEqualTo("1.5");
        assertThat(mpService.get(code, "DEFAULT", ctx("CAR", "E")).row(0).getString("rate")).isEqualTo("1.1");
        // a blank cell matches any value
        assertThat(mpService.get(code, "DEFAULT", ctx("HOME", "W")).row(0).getString("rate")).isEqualTo("0.3");
        // W is in no CAR row's region and BOAT has no row at all, so both give an empty result
        // rather than an error.
        assertThat(paramService.get(code, ctx("CAR", "W")).size()).isZero();
        assertThat(paramService.get(code, ctx("BOAT", "S")).size()).isZero();
    }

    @Test
    void groovyAndJavaScriptFunctionsTakeArguments() {
        // 3 * 4 + 2 = 14, with base read as an integer although the context holds the text "2".
        String groovy = function("rt.groovy", FunctionType.GROOVY, "return a * b + ctx.getInteger('base')");
        // The JavaScript body joins its values with '-', so 5, "x" and the product give "5-x-CAR".
        String js = function("rt.js", FunctionType.RHINO, "return a + '-' + b + '-' + ctx.getString('product');");
        OblevikContext ctx = new OblevikContext().set("base", "2").set("product", "CAR");

        // The arguments after the context fill a and b in order.
        assertThat(paramService.call(groovy, ctx, 3, 4)).isEqualTo(14);
        assertThat(paramService.call(js, ctx, 5, "x")).isEqualTo("5-x-CAR");
    }

    @Test
    void functionTesterRunsBodiesAndReportsErrors() {
        // The logged text must reach the collected output, while 6 * 7 gives 42.
        TestResult groovy = groovyTester.invoke("log.info('run'); return 6 * 7");
        assertThat(groovy.isSuccess()).isTrue();
        assertThat(groovy.getFunctionResult()).isEqualTo(42);
        assertThat(groovy.getOutput()).anyMatch(line -> line.contains("run"));

        TestResult js = rhinoTester.invoke("log.info('js'); return 'a' + 1;");
        // In JavaScript 'a' + 1 concatenates to "a1".
        assertThat(js.getFunctionResult()).isEqualTo("a1");
        assertThat(js.getOutput()).anyMatch(line -> line.contains("js"));

        // missing is never declared, so evaluation fails on the body's second line, and the
        // messages must name the variable and that line.
        TestResult broken = rhinoTester.invoke("var x = 1;\nreturn missing + x;");
        assertThat(broken.isSuccess()).isFalse();
        assertThat(broken.getMessages().toString()).contains("missing", "line: 2");
    }

    @Test
    @SuppressWarnings("unchecked")
    void executionEndpointEvaluatesParametersAndFunctions() {
        String param = rateParameter("rt.rest.rate");
        String fn = function("rt.rest.fn", FunctionType.GROOVY, "return ctx.getString('product') + ':' + ctx.getString('region')");
        // The request body mirrors the endpoint's JSON: context properties as key/value pairs, and
        // elements tagged PARAMETER or FUNCTION with their codes.
        Map<String, Object> body = Map.of(
                "ctx", Map.of("properties", List.of(Map.of("key", "product", "value", "CAR"), Map.of("key", "region", "value", "N"))),
                "elements", List.of(Map.of("type", "PARAMETER", "code", param), Map.of("type", "FUNCTION", "code", fn)));

        // The response is read as a raw list of maps, one per element, and the assertions read it
        // by position, so they rely on the results keeping the order of the elements.
        List<Map<String, Object>> result = rest.withBasicAuth("admin", "admin").postForObject("/execution/execute", body, List.class);

        // Region N falls in the list "N,S", so the parameter gives rate 1.5, and the function
        // joins product and region with a colon.
        assertThat(result.get(0).get("resultValue").toString()).contains("rate", "1.5");
        assertThat(result.get(1).get("resultValue")).isEqualTo("CAR:N");
    }
}
