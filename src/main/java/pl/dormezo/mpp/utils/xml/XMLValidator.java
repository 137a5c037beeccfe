/*
 * Validates an XML document, given as a stream or as text, against an XSD schema loaded as a
 * classpath resource. Both public entry points wrap their input in a StreamSource and share one
 * private routine. That routine builds a schema factory, locates the schema, compiles it and runs
 * a validator over the source. Each call repeats all of this, so nothing is cached or shared
 * between calls.
 */
package pl.dormezo.mpp.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class XMLValidator {

    private static Logger log = LoggerFactory.getLogger(XMLValidator.class);

    /**
     * Throwing here stops instances from being created even through reflection.
     */
    private XMLValidator() {
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * Invalid XML is reported as a SAXException thrown by the underlying validator.
     */
    public static void validate(InputStream stream, final String xsdFile) throws SAXException, IOException {
        Source xml = new StreamSource(stream);
        validate(xsdFile, xml);
    }

    /**
     * The XML text itself is passed here, not a path, and is read through a StringReader.
     */
    public static void validate(final String xmlSource, final String xsdFile) throws SAXException, IOException {
        Source xml = new StreamSource(new StringReader(xmlSource));
        validate(xsdFile, xml);
    }

    private static void validate(String xsdFile, Source xml) throws SAXException, IOException {
        // The context class loader resolves xsdFile as a resource name on the classpath.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        SchemaFactory schemaFactory = createSchemaFactory();
        URL xsdResource = loader.getResource(xsdFile);
        // When the schema cannot be found, only a warning is logged and the method returns
        // normally without validating.
        if (Objects.isNull(xsdResource)) {
            log.warn("cannot get resource from file:{}, validation aborted", xsdFile);
        } else {
            Schema schema = schemaFactory.newSchema(xsdResource);
            Validator validator = getValidator(schema);
            validator.validate(xml);
        }
    }

    private static Validator getValidator(final Schema schema) throws SAXNotRecognizedException, SAXNotSupportedException {
        Validator validator = schema.newValidator();
        // Unlike in createSchemaFactory, a rejected property here propagates as
        // SAXNotRecognizedException or SAXNotSupportedException.
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return validator;
    }

    private static SchemaFactory createSchemaFactory() {
        // newDefaultInstance returns the platform's built-in implementation and skips
        // service-provider lookup.
        SchemaFactory schemaFactory = SchemaFactory.newDefaultInstance();
        try {
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (Exception e) {
            //do nothing
        }
        return schemaFactory;
    }


}
