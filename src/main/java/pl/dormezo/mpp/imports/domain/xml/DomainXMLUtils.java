package pl.dormezo.mpp.imports.domain.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.utils.xml.XMLUtils;

/**
 * Loads domain definition XML, always validating it against the schema.
 */
public class DomainXMLUtils {

    /**
     * Schema resource used by every loader in this class.
     */
    private static final String CONFIG_XSD = "schema/mpp-domain.xsd";

    private DomainXMLUtils() {
        throw new UnsupportedOperationException();
    }

    public static DomainDefinition getDomain(String xmlFilePath) {
        // Paths.get throws InvalidPathException for a string that is not a valid path.
        return getDomain(Paths.get(xmlFilePath));
    }

    public static DomainDefinition getDomain(Path xmlFilePath) {
        return XMLUtils.validateAndUnmarshalXML(xmlFilePath.toString(), CONFIG_XSD, DomainDefinition.class);
    }

    public static DomainDefinition getDomain(InputStream inputStream) {
        return XMLUtils.validateAndUnmarshalXML(inputStream, CONFIG_XSD, DomainDefinition.class);
    }

    /**
     * Loads a domain xml from an entry in a zip file: the entry is first
     * validated against the schema and then opened again to be unmarshalled.
     *
     * @param pathToDefinitionInZip the entry in the zip file
     * @return domain definition read from the entry
     * @throws IOException due to the usage of the IO
     */
    public static DomainDefinition getDomainFromZip(Path pathToDefinitionInZip) throws IOException {

        // Validation reads the stream, and an InputStream cannot in general be rewound, so a
        // second stream is opened for unmarshalling.
        try (InputStream inputStream = Files.newInputStream(pathToDefinitionInZip)) {
            XMLUtils.validateXML(inputStream, CONFIG_XSD);
        }

        try (InputStream inputStream = Files.newInputStream(pathToDefinitionInZip)) {
            return XMLUtils.unmarshal(inputStream, DomainDefinition.class);
        }
    }
}
