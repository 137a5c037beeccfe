/*
 * Rebuilds a FunctionJobResult in three steps. First the job is created from jobStatus and
 * message. Then the results array is mapped through the codec into a list of FunctionImportResult
 * and added to the job. Last, calculateOverallJobStatus is called, so it runs only after the
 * restored results are in place.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.List;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;

public class FunctionJobResultDeserializer extends StdDeserializer<FunctionJobResult> {

    public FunctionJobResultDeserializer() {
        this(null);
    }

    protected FunctionJobResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public FunctionJobResult deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // The job status is first taken as written in the JSON and must be a valid
        // GeneralImportStatus name.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        GeneralImportStatus generalImportStatus = GeneralImportStatus
                .valueOf(node.get("jobStatus").textValue());
        FunctionJobResult functionJobResult = new FunctionJobResult(
                generalImportStatus,
                node.get("message").textValue()
        );

        // findValue returns the first results key in a depth-first walk of the tree. The cast
        // throws a ClassCastException if that value is not a JSON array.
        ArrayNode results = (ArrayNode) node.findValue("results");
        functionJobResult.addImportResults(
                deserializeImportResults(jsonParser, results)
        );
        // Must stay after addImportResults, or it would not see the results that were just
        // restored.
        functionJobResult.calculateOverallJobStatus();
        return functionJobResult;
    }

    private List<FunctionImportResult> deserializeImportResults(JsonParser jsonParser, ArrayNode results) throws IOException {
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        // Builds the List of FunctionImportResult type, so each array element goes through the
        // FunctionImportResult deserializer; for example, an array of three objects gives a list
        // of three results. The codec must be an ObjectMapper for the cast above it to succeed.
        CollectionType javaType = mapper.getTypeFactory()
                .constructCollectionType(List.class, FunctionImportResult.class);
        return mapper.readerFor(javaType).readValue(results);
    }

}
