/*
 * Reads a TestPackageJobResult from JSON. The whole value is parsed as a tree and the first
 * results array is taken from it. deserializeImportResults maps that array element by element into
 * TestPackageImportResult objects built from message, action, name and importStatus. deserialize
 * hands the list to a new job result and, as the last step, lets it calculate the overall job
 * status.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.job.imp.testpackage.TestPackageImportResult;
import pl.dormezo.mpp.snapshot.job.imp.testpackage.TestPackageJobResult;

public class TestPackageJobResultDeserializer extends StdDeserializer<TestPackageJobResult> {

    /**
     * Jackson needs this public no-arg constructor when the class is referenced from an
     * annotation; the value class stays null.
     */
    public TestPackageJobResultDeserializer() {
        this(null);
    }

    protected TestPackageJobResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public TestPackageJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        TestPackageJobResult testPackageJobResult = new TestPackageJobResult();

        // findValue walks the tree depth-first, so a results field nested deeper is used when none
        // exists at the top level; a non-array node fails the cast.
        ArrayNode results = (ArrayNode) node.findValue("results");
        testPackageJobResult.addImportResults(deserializeImportResults(results));
        // Called after addImportResults so the overall status reflects every package result.
        testPackageJobResult.calculateOverallJobStatus();
        return testPackageJobResult;
    }

    private List<TestPackageImportResult> deserializeImportResults(ArrayNode results) {
        List<TestPackageImportResult> testPackageImportResults = new ArrayList<>();
        // An empty array yields an empty list; each element is read in array order, and enum texts
        // must match constant names exactly.
        results.forEach(
                e -> testPackageImportResults.add(
                        TestPackageImportResult.builder()
                                .message(e.get("message").textValue())
                                .action(TestPackageImportResult.Action.valueOf(e.get("action").textValue()))
                                .name(e.get("name").textValue())
                                .importStatus(GeneralImportStatus.valueOf(e.get("importStatus").textValue()))
                                .build()
                )
        );
        return testPackageImportResults;
    }
}
