/*
 * Jackson deserializer that rebuilds a DomainImportResult from a JSON object. It reads the whole
 * object into a tree, parses importStatus as an enum name and hands the nested domainImportStatus
 * node back to the parser's codec to be mapped into DomainImportStatus. The message is applied
 * after construction.
 */
package pl.dormezo.mpp.domain.history.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;

public class DomainImportResultDeserializer extends StdDeserializer<DomainImportResult> {

    /**
     * Public no-argument constructor that passes a null value class to StdDeserializer.
     */
    public DomainImportResultDeserializer() {
        this(null);
    }

    protected DomainImportResultDeserializer(Class vc) {
        super(vc);
    }

    @Override
    public DomainImportResult deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        // Reads the whole object at once, so fields are found by name whatever their order. If a
        // key is missing, get returns null and the textValue call after it throws a
        // NullPointerException.
        JsonNode root = jsonParser.getCodec().readTree(jsonParser);
        DomainImportResult importResult = new DomainImportResult(
                GeneralImportStatus.valueOf(root.get("importStatus").textValue()),
                extractDomainImportStatus(jsonParser, root)
        );
        // The message is set after construction, not passed to the constructor. An explicit JSON
        // null message leaves the message null.
        importResult.setMessage(root.get("message").textValue());
        return importResult;
    }

    private DomainImportStatus extractDomainImportStatus(JsonParser jsonParser, JsonNode root) throws IOException {
        // Requires the parser's codec to be an ObjectReader. A parser whose codec is another
        // ObjectCodec, such as an ObjectMapper, fails this cast with a ClassCastException.
        ObjectReader reader = (ObjectReader) jsonParser.getCodec();
        return reader.readValue(root.get("domainImportStatus"), DomainImportStatus.class);
    }

}
