/*
 * Rebuilds a ProfileJobResult from the results array alone. Each element is passed through the
 * codec as a ProfileImportResult and added to a job created with the no-argument constructor.
 * calculateOverallJobStatus then runs, so the job status comes only from that call, because no
 * jobStatus or message is read from the JSON.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;

public class ProfileJobResultDeserializer extends StdDeserializer<ProfileJobResult> {

    public ProfileJobResultDeserializer() {
        this(null);
    }

    protected ProfileJobResultDeserializer(final Class<?> vc) {
        super(vc);
    }

    @Override
    public ProfileJobResult deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        JsonNode root = jsonParser.getCodec().readTree(jsonParser);
        // No status or message is read from the JSON. The job starts from its no-argument
        // constructor.
        ProfileJobResult profileJobResult = new ProfileJobResult();
        // findValue takes the first results key met in a depth-first walk. The cast throws if that
        // value is not an array, and an absent key gives null, so the loop below throws a
        // NullPointerException.
        ArrayNode results = (ArrayNode) root.findValue("results");
        profileJobResult.addImportResults(
                deserializeImportResults(jsonParser, results)
        );
        // Runs after the results are added, so the status it sets reflects the restored profile
        // results.
        profileJobResult.calculateOverallJobStatus();
        return profileJobResult;
    }

    private List<ProfileImportResult> deserializeImportResults(final JsonParser jsonParser, final ArrayNode results) throws IOException {
        ObjectMapper mapper = (ObjectMapper)jsonParser.getCodec();
        List<ProfileImportResult> profileImportResults = new ArrayList<>();
        for (JsonNode element : results) {
            // Writes each element back to a string and parses it again, so every element gets a
            // fresh parser whose codec is this mapper. The text then goes through the registered
            // ProfileImportResult deserializer.
            profileImportResults.add(mapper.readValue(element.toString(), ProfileImportResult.class));
        }
        return profileImportResults;
    }

}
