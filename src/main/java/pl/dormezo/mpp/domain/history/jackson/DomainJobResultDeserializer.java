/*
 * Rebuilds a DomainJobResult from JSON. jobStatus and message are read as text, and the
 * profileImportResults object is turned into a map. Each value of that object is mapped to a
 * DomainImportResult through a reader built for that type, so it goes through whatever
 * deserializer is registered for DomainImportResult. Both methods cast the parser's codec to
 * ObjectMapper.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;

public class DomainJobResultDeserializer extends StdDeserializer<DomainJobResult> {

    public DomainJobResultDeserializer() {
        this(null);
    }

    protected DomainJobResultDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public DomainJobResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        JsonNode root = mapper.readTree(jsonParser);
        // findValue searches the whole tree depth-first and returns the first profileImportResults
        // it meets, even a nested one. If there is none, results is null and the fields() call
        // below throws a NullPointerException.
        JsonNode results = root.findValue("profileImportResults");

        // jobStatus must be the exact name of a GeneralImportStatus constant, or valueOf throws an
        // IllegalArgumentException.
        DomainJobResult domainJobResult = new DomainJobResult(
                GeneralImportStatus.valueOf(root.get("jobStatus").textValue()),
                root.get("message").textValue(),
                deserializeImportResults(jsonParser, results)
        );
        return domainJobResult;
    }

    private Map<String, DomainImportResult> deserializeImportResults(JsonParser jsonParser, JsonNode results)
            throws IOException {
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        Map<String, DomainImportResult> domainImportResultMap = new HashMap<>();
        // Builds one reader and reuses it for every entry instead of resolving the type again for
        // each one.
        ObjectReader reader = mapper.readerFor(DomainImportResult.class);
        // Walks the object's fields in document order. For example, an object with keys A and B
        // gives map keys A and B, each with its own DomainImportResult. The HashMap does not keep
        // that order.
        Iterator<Map.Entry<String, JsonNode>> fields = results.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            domainImportResultMap.put(entry.getKey(), reader.readValue(entry.getValue()));
        }
        return domainImportResultMap;
    }

}
