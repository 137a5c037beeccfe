/*
 * Builds a TestJobResult from JSON by reading the whole value as a tree and locating its results
 * array. deserializeImportResults converts each array element into a TestImportResult keyed by
 * name. deserialize adds those to a new job result and then asks it to calculate the overall
 * status. The steps and the fields read per element are the same as for tag results, except that
 * name replaces categoryCode.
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
import pl.dormezo.mpp.snapshot.job.imp.test.TestImportResult;
import pl.dormezo.mpp.snapshot.job.imp.test.TestJobResult;

public class TestJobResultDeserializer extends StdDeserializer<TestJobResult> {

    /**
     * Public no-arg constructor for Jackson to instantiate; it passes a null value class to
     * StdDeserializer.
     */
    public TestJobResultDeserializer() {
        this(null);
    }

    protected TestJobResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public TestJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        TestJobResult testJobResult = new TestJobResult();

        // The first results field anywhere in the tree is used, found depth-first, and it must be
        // an array node for the cast.
        ArrayNode results = (ArrayNode) node.findValue("results");
        testJobResult.addImportResults(deserializeImportResults(results));
        // Comes after the results are added, so the status calculation works on the complete list.
        testJobResult.calculateOverallJobStatus();
        return testJobResult;
    }

    private List<TestImportResult> deserializeImportResults(ArrayNode results) {
        List<TestImportResult> testImportResults = new ArrayList<>();
        // A missing field makes e.get return null and fails on textValue; action and importStatus
        // texts must equal an enum constant name exactly.
        results.forEach(
                e -> testImportResults.add(
                        TestImportResult.builder()
                                .message(e.get("message").textValue())
                                .action(TestImportResult.Action.valueOf(e.get("action").textValue()))
                                .name(e.get("name").textValue())
                                .importStatus(GeneralImportStatus.valueOf(e.get("importStatus").textValue()))
                                .build()
                )
        );
        return testImportResults;
    }
}
