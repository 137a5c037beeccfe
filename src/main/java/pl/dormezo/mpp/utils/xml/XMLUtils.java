package pl.dormezo.mpp.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.utils.Messages;

/**
 * Utils class for XML classes.
 */
public class XMLUtils {
    private static final Logger log = LoggerFactory.getLogger(XMLUtils.class);

    /**
     * These are message keys, resolved through Messages when an ImportException is built.
     */
    private static final String XML_VALIDATION_ERROR = "common.import.xmlValidationError";
    private static final String XML_FILE_ERROR = "common.import.xmlFileError";
    private static final String INCORRECT_XML = "common.import.incorrectXML";

    /**
     * Constructor disables for util class.
     */
    private XMLUtils() {
        // Throwing also blocks instantiation through reflection.
        throw new IllegalStateException("Can't be invoked. This is util class.");
    }

    /**
     * returns LocalDate as XMLGregorianCalendar.
     *
     * @param localDate date to convert
     * @return converted XMLGregorianCalendar, null in errors case
     */
    public static XMLGregorianCalendar getXMLCalendar(LocalDate localDate) {
        // The result is midnight in the JVM default zone and carries its offset; in a zone at
        // UTC+01:00 the time is 00:00:00 with offset +01:00. A null date throws
        // NullPointerException.
        GregorianCalendar gCalendar = GregorianCalendar.from(localDate.atStartOfDay(ZoneId.systemDefault()));
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gCalendar);
        } catch (DatatypeConfigurationException e) {
            // Callers receive null here and must check for it.
            log.error("", e);
            return null;
        }
    }

    /**
     * Checks validity of XML against it`s XSD schema,
     * and returns object representation of XML.
     *
     * @param xmlFilename name of valid xml file.
     * @param xsd         XSD file name
     * @param clazz       value class.
     * @param <T>         type of result.
     * @return                  XML as object representation.
     * @throws ImportException  when xml file is incorrect
     */
    public static <T> T validateAndUnmarshalXML(String xmlFilename, String xsd, Class<T> clazz) {
        // This stream is used only for validation; unmarshal opens the file again by name, so the
        // file is read twice.
        try (InputStream stream = new FileInputStream(xmlFilename);) {
            XMLValidator.validate(stream, xsd);
            return unmarshal(xmlFilename, clazz);
        } catch (SAXException e) {
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        }
    }

    /**
     * Checks validity of the XML against it`s XSD schema.
     *
     * @param stream input stream with XML.
     * @param xsd    XSD file name.
     * @throws ImportException when XML is incorrect
     */
    public static void validateXML(InputStream stream, String xsd) {
        try {
            XMLValidator.validate(stream, xsd);
        } catch (SAXException e) {
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        } catch (IOException e) {
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        }
    }

    /**
     * Checks validity of XML against it`s XSD schema,
     * and returns object representation of XML
     *
     * @param stream  input stream with XML.
     * @param xsd     XSD file name.
     * @param clazz   value class.
     * @param <T>     type of result.
     * @return XML as object representation.
     * @throws ImportException when XML is incorrect
     */
    public static <T> T validateAndUnmarshalXML(InputStream stream, String xsd, Class<T> clazz) {
        // The stream is not closed here; the caller owns it. Validation reads to the end, so the
        // bytes are kept and read again for unmarshalling.
        try {
            byte[] xml = stream.readAllBytes();
            XMLValidator.validate(new ByteArrayInputStream(xml), xsd);
            return unmarshal(clazz, new ByteArrayInputStream(xml));
        } catch (SAXException e) {
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        } catch (JAXBException | ParserConfigurationException | IOException e) {
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        }
    }

    /**
     * Unmarshalls XML file to an object of the given class.
     *
     * @param xmlFilename name of valid xml file.
     * @param clazz       value class.
     * @param <T>         type of result.
     * @return                  XML as object representation.
     * @throws ImportException when XML is incorrect
     */
    public static <T> T unmarshal(String xmlFilename, Class<T> clazz) {
        try (InputStream stream = new FileInputStream(xmlFilename);) {
            return unmarshal(clazz, stream);
        } catch (FileNotFoundException | JAXBException e) {
            throw new ImportException(Messages.message(INCORRECT_XML), e);
        } catch (IOException e) {
            throw new ImportException(Messages.message(XML_FILE_ERROR), e);
        } catch (ParserConfigurationException e) {
            // This message comes straight from the parser and is not looked up through Messages.
            throw new ImportException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        }
    }

    /**
     * Unmarshalls input stream to an object of the given class.
     *
     * @param stream input stream with XML.
     * @param clazz  value class.
     * @param <T>    type of result.
     * @return XML as object representation.
     * @throws ImportException when XML is incorrect
     */
    public static <T> T unmarshal(InputStream stream, Class<T> clazz) {
        // The stream is not closed here; the caller owns it.
        try {
            return unmarshal(clazz, stream);
        } catch (JAXBException e) {
            throw new ImportException(Messages.message(INCORRECT_XML), e);
        } catch (ParserConfigurationException e) {
            throw new ImportException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new ImportException(Messages.message(XML_VALIDATION_ERROR), e);
        }
    }

    /**
     * The private overload takes (Class, InputStream) so it differs from the public (InputStream,
     * Class) one and can expose the checked exceptions for each caller to map.
     */
    private static <T> T unmarshal(Class<T> clazz, InputStream stream) throws ParserConfigurationException,
            SAXException, JAXBException {
        JAXBContext jc = JAXBContext.newInstance(clazz);
        // Unmarshalling with a declared type returns a JAXBElement, so the root element needs no
        // XmlRootElement mapping; getValue unwraps the bound object.
        return jc.createUnmarshaller().unmarshal(getXmlSource(stream), clazz).getValue();
    }

    private static Source getXmlSource(InputStream stream) throws ParserConfigurationException, SAXException {
        // Passing a SAXSource makes JAXB read through the hardened parser below instead of its
        // default one.
        return new SAXSource(createParserFactory().newSAXParser().getXMLReader(), new InputSource(stream));
    }

    /**
     * Creates a SAX parser factory with external entities and external DTD loading disabled.
     */
    private static SAXParserFactory createParserFactory() throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // setFeature throws when the parser does not recognise a feature name, and the error
        // reaches callers as an ImportException carrying the raw message.
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return spf;
    }
}
