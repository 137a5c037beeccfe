/*
 * Rebuilds a ProfileImportResult and its parts from a JSON object. The top-level status, action,
 * profile code and message go into the constructor. Region results are then built by hand from the
 * regionImportResults array, and the configuration result is set only when it is not JSON null.
 * The context result is always set and must therefore be present. Unlike the job deserializers,
 * this one reads no nested object through the codec and builds each sub-result directly from its
 * fields.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.oblevik.runtime.model.region.RegionIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;

public class ProfileImportResultDeserializer extends StdDeserializer<ProfileImportResult> {

    public ProfileImportResultDeserializer() {
        this(null);
    }

    protected ProfileImportResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public ProfileImportResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        // importStatus must be a valid GeneralImportStatus name. The action may be null, as
        // extractAction allows.
        ProfileImportResult profileImportResult = new ProfileImportResult(
                GeneralImportStatus.valueOf(node.get("importStatus").textValue()),
                extractAction(node),
                node.get("profileCode").textValue(),
                node.get("message").textValue()
        );

        // findValue returns the first regionImportResults key in a depth-first walk. The cast
        // throws if that value is not an array, and an absent key leaves regionResults null, so
        // forEach then throws a NullPointerException.
        ArrayNode regionResults = (ArrayNode) node.findValue("regionImportResults");
        profileImportResult.addRegionImportResults(deserializeRegionImportResults(regionResults));

        JsonNode configurationImportResult = node.get("configurationImportResult");
        // isNull is true only for an explicit JSON null, and in that case the configuration result
        // is left unset. A missing key gives a Java null from get, so the isNull call itself
        // throws.
        if (!configurationImportResult.isNull()) {
            profileImportResult
                    .setProfileConfigurationImportResult(prepareProfileConfiguration(configurationImportResult));
        }

        // Applied with no null check. A JSON null context gives a NullNode whose get returns null,
        // so the importStatus lookup in prepareContext throws a NullPointerException.
        profileImportResult.setContextImportResult(prepareContext(node.get("contextImportResult")));
        return profileImportResult;
    }

    private ProfileImportResult.Action extractAction(JsonNode node) {
        // A JSON null action gives a null Action. A string must exactly match an Action constant
        // name, or valueOf throws.
        String actionValue = node.get("action").textValue();
        return actionValue != null ? ProfileImportResult.Action.valueOf(actionValue) : null;
    }

    private ContextImportResult prepareContext(JsonNode contextImportResult) {
        // Reads only importStatus, profileCode and message. The context result carries no region.
        return new ContextImportResult(
                GeneralImportStatus.valueOf(contextImportResult.get("importStatus").textValue()),
                contextImportResult.get("profileCode").textValue(),
                contextImportResult.get("message").textValue()
        );
    }

    private ProfileConfigurationImportResult prepareProfileConfiguration(JsonNode configurationImportResult) {
        // Same shape as the context result. It is called only when the node is not JSON null.
        return new ProfileConfigurationImportResult(
                GeneralImportStatus.valueOf(configurationImportResult.get("importStatus").textValue()),
                configurationImportResult.get("profileCode").textValue(),
                configurationImportResult.get("message").textValue()
        );
    }

    private Collection<RegionImportResult> deserializeRegionImportResults(ArrayNode regionResults)
            throws JsonProcessingException {
        List<RegionImportResult> regionImportResults = new ArrayList<>();
        // Converts each element by hand instead of through the codec, so only importStatus,
        // profileCode, regionCode and message are read. An empty array gives an empty collection.
        regionResults.forEach(element -> {
            regionImportResults
                    .add(prepareRegionImportResult(element));
        });
        return regionImportResults;
    }

    private RegionImportResult prepareRegionImportResult(JsonNode element) {
        // The element's profileCode and regionCode together form the RegionIdentifier. For
        // example, profile P and region R give a result identified by the pair P, R.
        return new RegionImportResult(
                GeneralImportStatus.valueOf(element.get("importStatus").textValue()),
                new RegionIdentifier(
                        element.get("profileCode").textValue(),
                        element.get("regionCode").textValue()
                ),
                element.get("message").textValue()
        );
    }

}
