/*
 * Turns a JSON document into a TagJobResult. deserialize reads the whole value as a tree, finds
 * the results array and has deserializeImportResults map each element to a TagImportResult. It
 * adds them to a fresh job result and only then derives the job's overall status. Each element
 * needs message, action, categoryCode and importStatus fields.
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
import pl.dormezo.mpp.imports.tag.TagImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.TagJobResult;

public class TagJobResultDeserializer extends StdDeserializer<TagJobResult> {

    /**
     * Jackson creates deserializers named in annotations through a public no-arg constructor; this
     * one passes null as the handled value class.
     */
    public TagJobResultDeserializer() {
        this(null);
    }

    protected TagJobResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public TagJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        TagJobResult tagJobResult = new TagJobResult();

        // findValue searches the tree depth-first and returns the first field called results, even
        // a nested one, and the cast requires that node to be an array.
        ArrayNode results = (ArrayNode) node.findValue("results");
        tagJobResult.addImportResults(deserializeImportResults(results));
        // Runs after addImportResults, so the status is derived from the filled list.
        tagJobResult.calculateOverallJobStatus();
        return tagJobResult;
    }

    private List<TagImportResult> deserializeImportResults(ArrayNode results) {
        List<TagImportResult> tagImportResults = new ArrayList<>();
        // valueOf matches enum constant names exactly and case-sensitively, so an unknown action
        // or importStatus text throws IllegalArgumentException.
        results.forEach(
                e -> tagImportResults.add(
                        TagImportResult.builder()
                                .message(e.get("message").textValue())
                                .action(TagImportResult.Action.valueOf(e.get("action").textValue()))
                                .categoryCode(e.get("categoryCode").textValue())
                                .importStatus(GeneralImportStatus.valueOf(e.get("importStatus").textValue()))
                                .build()
                )
        );
        return tagImportResults;
    }
}
