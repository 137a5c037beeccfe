/*
 * Builds the pack XML from step beans at construction time and checks it against the pack XSD. The
 * constructor runs PackStepsConverter at once, so conversion failures surface from new. isValid
 * strips every properties block before schema validation, so property entries never reach the
 * schema check, while getXml still returns the full text.
 */
package pl.dormezo.hyperon.core.superpack.export;

import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.xml.XMLValidator;

import java.io.IOException;
import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

import pl.dormezo.hyperon.core.superpack.PackStepsConverter;
import pl.dormezo.hyperon.core.superpack.SetProfileStepValidator;
import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.superpack.imports.exceptions.PackValidationException;

@Slf4j
public class PackExportFile {

    public static final String CONFIG_XSD = "schema/mpp-pack.xsd";

    private static final String PROPERTY_TAG_OPEN = "<properties>";

    private static final String PROPERTY_TAG_CLOSE = "</properties>";

    private final String xml;

    public PackExportFile(Collection<PackStepBean> steps, SetProfileStepValidator setProfileStepValidator) {
        this.xml = new PackStepsConverter(steps, setProfileStepValidator).convertToXMLDocument();
    }

    public boolean isValid() {
        String clearedXml = removePropertiesFromXml();
        try {
            XMLValidator.validate(clearedXml, CONFIG_XSD);
            return true;
        } catch (SAXException | IOException e) {
            log.error("", e);
            return false;
        }
    }

    private String removePropertiesFromXml() {
        String xmlWithoutProperties = xml;
        int howManyProperties = StringUtils.countMatches(xmlWithoutProperties, PROPERTY_TAG_OPEN);
        if (howManyProperties > 0) {
            // substringsBetween yields null when no closing tag follows an opening one; that case
            // is reported as a bad properties definition instead of being validated.
            String[] propertiesDef = StringUtils.substringsBetween(xmlWithoutProperties, PROPERTY_TAG_OPEN, PROPERTY_TAG_CLOSE);
            if (propertiesDef == null) {
                throw new PackValidationException(Messages.message("superpack.dialog.incorrectPropertiesDefinition"));
            } else {
                // Each inner block is removed everywhere it occurs, then the bare tags go:
                // <mpp-pack><properties><property a="1"/></properties><x/></mpp-pack> becomes
                // <mpp-pack><x/></mpp-pack>.
                for (String property : propertiesDef) {
                    xmlWithoutProperties = StringUtils.remove(xmlWithoutProperties, property);
                }
            }
            xmlWithoutProperties = StringUtils.remove(xmlWithoutProperties, PROPERTY_TAG_OPEN);
            xmlWithoutProperties = StringUtils.remove(xmlWithoutProperties, PROPERTY_TAG_CLOSE);
        }
        return xmlWithoutProperties;
    }

    public String getXml() {
        return xml;
    }


}
