/*
 * Rebuilds a ParameterJobResult. The job is created from jobStatus and message, then the results
 * array is mapped through the codec into a list of ParameterImportResult and added to the job.
 * Last, calculateOverallJobStatus runs over the restored results. The codec must be an
 * ObjectMapper, and the results must be added before the status is calculated.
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
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

public class ParameterJobResultDeserializer extends StdDeserializer<ParameterJobResult> {

    public ParameterJobResultDeserializer() {
        this(null);
    }

    protected ParameterJobResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public ParameterJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        // jobStatus must be a valid GeneralImportStatus name. The status taken from the JSON is
        // the starting value passed to the constructor.
        JsonNode root = jsonParser.getCodec().readTree(jsonParser);
        ParameterJobResult
                parameterJobResult = new ParameterJobResult(
                GeneralImportStatus.valueOf(root.get("jobStatus").textValue()),
                root.get("message").textValue()
        );
        // findValue returns the first results key met in a depth-first walk, even a nested one.
        // The cast fails if that value is not an array.
        ArrayNode results = (ArrayNode) root.findValue("results");
        parameterJobResult.addImportResults(extractImportResults(jsonParser, results));
        // Kept after addImportResults so the calculation sees the restored results.
        parameterJobResult.calculateOverallJobStatus();
        return parameterJobResult;
    }

    private List<ParameterImportResult> extractImportResults(JsonParser jsonParser, ArrayNode results) throws IOException {
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        // Builds the List of ParameterImportResult type, so each array element is read by the
        // ParameterImportResult deserializer; for example, an array of two objects gives a list of
        // two results.
        CollectionType javaType = mapper.getTypeFactory()
                .constructCollectionType(List.class, ParameterImportResult.class);
        return mapper.readerFor(javaType).readValue(results);
    }

}
