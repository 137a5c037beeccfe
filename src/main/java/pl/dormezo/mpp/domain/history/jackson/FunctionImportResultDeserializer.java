/*
 * Rebuilds a FunctionImportResult from a JSON object. importStatus and action are parsed as enum
 * names, and functionCode, profileCode, regionCode and version are combined into a
 * FunctionIdentifier. logLevel may be null. The path is applied last through withPath, and what
 * withPath returns is what the caller receives.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.io.IOException;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;

public class FunctionImportResultDeserializer extends StdDeserializer<FunctionImportResult> {

    public FunctionImportResultDeserializer() {
        this(null);
    }

    protected FunctionImportResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public FunctionImportResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        // The tree lets each key be read by name. Every key read below must be present, because
        // get on a missing key returns null and the textValue call after it then throws.
        JsonNode root = jsonParser.getCodec().readTree(jsonParser);

        FunctionImportResult functionImportResult = new FunctionImportResult(
                GeneralImportStatus.valueOf(root.get("importStatus").textValue()),
                ImportResult.ImportAction.valueOf(root.get("action").textValue()),
                prepareFunctionIdentifier(root),
                root.get("message").textValue(),
                prepareFunctionLogLevel(root)
        );
        // The path key must exist, since it is read unconditionally. An explicit JSON null passes
        // a null path to withPath.
        return functionImportResult.withPath(root.get("path").textValue());
    }

    private FunctionLogLevel prepareFunctionLogLevel(JsonNode root) {
        // Only an explicit JSON null gives a null level, because the key itself must be present.
        // Any string must exactly match a FunctionLogLevel constant name, or valueOf throws an
        // IllegalArgumentException.
        String logLevel = root.get("logLevel").textValue();
        return logLevel != null ? FunctionLogLevel.valueOf(logLevel) : null;
    }

    private FunctionIdentifier prepareFunctionIdentifier(JsonNode root) {
        // The codes are passed in the order function, profile, region, version. A JSON null in any
        // of them gives a null part.
        return new FunctionIdentifier(root.get("functionCode").textValue(),
                root.get("profileCode").textValue(),
                root.get("regionCode").textValue(),
                root.get("version").textValue()
        );
    }

}
