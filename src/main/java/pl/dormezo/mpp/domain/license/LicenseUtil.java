/*
 * Converts licenses between HyperonLicenseDto and a Base64 string. Encoding maps the DTO to the
 * XML License model through LicenseConverter, marshals it as formatted XML and Base64-encodes its
 * UTF-8 bytes. Decoding reverses each step. One JAXBContext, built once in the static initializer,
 * serves every call, while a new marshaller or unmarshaller is made per call. A failure to build
 * the context is only logged.
 */
package pl.dormezo.mpp.domain.license;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.mpp.domain.license.xml.License;
import pl.dormezo.mpp.domain.license.xml.LicenseConverter;

public class LicenseUtil {

    private static final Logger log = LoggerFactory.getLogger(LicenseUtil.class);
    /**
     * JAXBContext can be shared between threads, but marshallers and unmarshallers cannot, which
     * is why the methods below create a new one on each call.
     */
    private static JAXBContext context;

    static {
        try {
            context = JAXBContext.newInstance(License.class);
        } catch (JAXBException e) {
            log.error("could not initiate jaxbcontext", e);
        }
    }

    private static String getXmlLicenseAsString(HyperonLicenseDto license) throws JAXBException {
        Marshaller marshaller = context.createMarshaller();
        // Formatted output makes the decoded XML indented and multi-line, which the decode side
        // reads without trouble.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter sw = new StringWriter();
        LicenseConverter converter = new LicenseConverter();
        marshaller.marshal(converter.toModel(license), sw);
        return sw.toString();
    }

    private static HyperonLicenseDto getLicenseFromXmlString(String xmlLicenseAsString) throws JAXBException {
        StringReader reader = new StringReader(xmlLicenseAsString);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // parse without DTDs and external entities
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader streamReader;
        try {
            streamReader = inputFactory.createXMLStreamReader(reader);
        } catch (XMLStreamException e) {
            // Wrapping the stream error keeps JAXBException as the only checked exception that
            // callers must handle.
            throw new JAXBException(e);
        }
        License license = (License) unmarshaller.unmarshal(streamReader);
        LicenseConverter converter = new LicenseConverter();
        return converter.toDto(license);
    }

    public static String encodeToBase64(HyperonLicenseDto license) throws JAXBException {
        String xmlLicenseAsString = getXmlLicenseAsString(license);
        // The bytes are taken as UTF-8 explicitly, the same charset decodeFromBase64 uses, so
        // non-ASCII text survives a round trip.
        return DatatypeConverter.printBase64Binary(xmlLicenseAsString.getBytes(StandardCharsets.UTF_8));
    }

    public static HyperonLicenseDto decodeFromBase64(String encodedLicense) throws JAXBException {
        // The decoded XML goes through the DTD-free stream reader in getLicenseFromXmlString, then
        // LicenseConverter maps the model back to the DTO.
        String xmlLicense = new String(DatatypeConverter.parseBase64Binary(encodedLicense), StandardCharsets.UTF_8);
        return getLicenseFromXmlString(xmlLicense);
    }

}
