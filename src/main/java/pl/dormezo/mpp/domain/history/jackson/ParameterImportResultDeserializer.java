/*
 * Rebuilds a ParameterImportResult from a JSON object in one constructor call. importStatus and
 * action are parsed as enum names, and parameterCode, profileCode, regionCode and version form a
 * ParameterIdentifier. message and path are copied as text. Unlike the function result, the path
 * here is a constructor argument and is not applied afterwards.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;

public class ParameterImportResultDeserializer extends StdDeserializer<ParameterImportResult> {

    public ParameterImportResultDeserializer() {
        this(null);
    }

    protected ParameterImportResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public ParameterImportResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        JsonNode root = jsonParser.getCodec().readTree(jsonParser);

        // The arguments are evaluated left to right, so the first missing key raises a
        // NullPointerException from textValue. Enum texts must exactly match constant names, or
        // valueOf throws an IllegalArgumentException.
        return new ParameterImportResult(
                GeneralImportStatus.valueOf(root.get("importStatus").textValue()),
                extractParameterIdentifier(root),
                root.get("message").textValue(),
                root.get("path").textValue(),
                ImportResult.ImportAction.valueOf(root.get("action").textValue())
        );
    }

    private ParameterIdentifier extractParameterIdentifier(JsonNode root) {
        // The codes are passed in the order parameter, profile, region, version. An explicit JSON
        // null in any of them gives a null part.
        return new ParameterIdentifier(
                root.get("parameterCode").textValue(),
                root.get("profileCode").textValue(),
                root.get("regionCode").textValue(),
                root.get("version").textValue()
        );
    }

}
