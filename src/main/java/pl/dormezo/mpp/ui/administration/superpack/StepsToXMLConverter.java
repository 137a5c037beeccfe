/*
 * Builds an XML string from a collection of pack steps, checking each step on the way and throwing
 * instead of returning a document when any check fails. convertToXMLDocument creates the root
 * element, then createPropertiedElement walks the steps in order. Consecutive "Property" steps are
 * grouped under one properties element, and any other step becomes its own element, which first
 * flushes a pending group so document order follows step order. Attribute values are read by
 * reflection from the fields declared on each step's wrapped object. Every validation helper
 * records messages on the step and sets the shared problems flag, which is checked only after the
 * whole walk.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.superpack.imports.XMLTools;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;

public class StepsToXMLConverter {

    private static final Logger log = LoggerFactory.getLogger(StepsToXMLConverter.class);
    static final String XML_GREGORIAN_CALENDAR_TYPE = "XMLGregorianCalendar";
    static final String PROPERTY_TYPE = "PropertyType";
    static final String ERROR_TYPE = "ErrorType";
    static final String PROPERTY_ELEMENT = "Property";
    private static final String PROPERTIES_ELEMENT = "properties";
    private static final String MPP_PACK = "mpp-pack";
    private static final String FILTER_ELEMENT = "filter";
    /**
     * Rule for the "file" field: one or more letters, digits, hyphens or underscores, then ".zip".
     * Pattern.matches needs the whole string to match, so "pack_01.zip" passes and "my pack.zip"
     * fails on the space.
     */
    private static final String PATTERN = "[a-zA-Z\\-_0-9]+\\.zip";
    private final Collection<GuiPackStepBean> steps;
    /**
     * Shared failure flag set by the validation helpers. It starts false in the constructor and
     * nothing here sets it back, so it covers every step this instance has processed.
     */
    private boolean problems;

    public StepsToXMLConverter(Collection<GuiPackStepBean> steps) {
        this.steps = steps;
        this.problems = false;
    }

    public String convertToXMLDocument()
        throws ParserConfigurationException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement(MPP_PACK);

        Iterator<GuiPackStepBean> stepIterator = steps.iterator();
        // The group left open after the last step is returned, not appended, because the loop only
        // flushes a group when a non-property step follows it; appending it here puts it at the
        // end of the root.
        Element propertiesElement = createPropertiedElement(doc, rootElement, stepIterator);
        if (propertiesElement != null) {
            rootElement.appendChild(propertiesElement);
        }
        // Checked only after all steps are processed, so every step's errors are logged before the
        // exception and no partial XML is returned.
        if (problems) {
            steps.forEach(step -> log.error("Step: {}. Errors: {}", step.getName(), step.getErrorMessages()));
            throw new OblevikRuntimeException("not all required set");
        }
        return XMLTools.getXMLAsString(rootElement);
    }

    private Element createPropertiedElement(Document doc, Element rootElement,
        Iterator<GuiPackStepBean> stepIterator) {
        Element propertiesElement = null;
        while (stepIterator.hasNext()) {
            GuiPackStepBean step = stepIterator.next();
            // Clears earlier validation state, so messages from a previous conversion do not carry
            // over into this run.
            step.resetValidation();

            // An invalid step gets no element at all, but the loop goes on so the remaining steps
            // are still validated and their errors collected.
            if (checkIfStepIsNotValid(step)) {
                problems = true;
                continue;
            }

            if (PROPERTY_ELEMENT.equals(step.getName())) {
                if (propertiesElement == null) {
                    propertiesElement = doc.createElement(PROPERTIES_ELEMENT);
                }
                // The element name is the step name with its first letter lowered, so "Property"
                // becomes "property".
                Element element = doc.createElement(StringUtils.uncapitalize(step.getName()));
                addAttributes(element, step, null);
                propertiesElement.appendChild(element);
            } else {
                if (propertiesElement != null) {
                    rootElement.appendChild(propertiesElement);
                    propertiesElement = null;
                }
                Element element = doc.createElement(StringUtils.uncapitalize(step.getName()));
                // The CDATA section starts with the text "filter" and is attached only when a
                // filter is set; setFilter later replaces that text with the real filter string.
                CDATASection filterValue = doc.createCDATASection(FILTER_ELEMENT);
                if (step.isFilterSet()) {
                    Element childElement = doc.createElement(FILTER_ELEMENT);
                    childElement.appendChild(filterValue);
                    element.appendChild(childElement);
                }
                addAttributes(element, step, filterValue);
                rootElement.appendChild(element);
            }

        }
        return propertiesElement;
    }

    private void addAttributes(Element element, GuiPackStepBean step, CDATASection filterElement) {
        // getDeclaredFields returns only fields declared on the concrete class, not inherited
        // ones; names listed in DefaultBody.FIELD_TO_OMMIT are skipped.
        Field[] fields = step.getStep().getClass().getDeclaredFields();
        for (Field field : fields) {
            if (!DefaultBody.FIELD_TO_OMMIT.contains(field.getName())) {
                field.setAccessible(true);
                setAttribute(element, step, field);
            }
        }
        if (step.isFilterSet()) {
            setFilter(step, filterElement);
        }
    }

    private void setFilter(GuiPackStepBean step, CDATASection filterElement) {
        // A failed version check marks the conversion as failed, but the filter text is still
        // written.
        if (!step.isNewVersionOK()) {
            problems = true;
        }
        filterElement.setTextContent(step.getFilterString());
    }

    private void setAttribute(Element element, GuiPackStepBean step, Field field) {
        try {
            // A null field gets no attribute. It counts as a problem only when
            // DefaultBody.isRequired says the field is required; otherwise any earlier problem for
            // it is cleared.
            if (field.get(step.getStep()) == null) {
                checkIfProblem(step, field);
                return;
            }
            // Types are matched by a substring of the fully qualified class name. Enum-like types
            // are written through value() and calendars in XML lexical form, and these branches
            // skip the blank and file-name checks.
            if (field.getType().getName().contains(ERROR_TYPE)) {
                element.setAttribute(field.getName(), ((ErrorType) field.get(step.getStep())).value());
            } else if (field.getType().getName().contains(PROPERTY_TYPE)) {
                element.setAttribute(field.getName(), ((PropertyType) field.get(step.getStep())).value());
            } else if (field.getType().getName().contains(XML_GREGORIAN_CALENDAR_TYPE)) {
                element.setAttribute(field.getName(),
                    ((XMLGregorianCalendar) field.get(step.getStep())).toXMLFormat());
            } else {
                // Other types are written through toString and then checked. The attribute is set
                // even when a check fails, because a failure only records a problem.
                String value = field.get(step.getStep()).toString();
                checkIfValueValid(step, field, value);
                element.setAttribute(field.getName(), value);
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // A reflection failure is logged and that field gets no attribute; the problems flag
            // is not set.
            log.error("", e);
        }
    }

    private void checkIfValueValid(GuiPackStepBean step, Field field, String value) {
        // isBlank also treats a whitespace-only value such as "  " as empty.
        if (StringUtils.isBlank(value)) {
            markAsInvalid(step, field);
        } else {
            removeProblemIfExists(step, field);
        }

        if (StringUtils.equals("file", field.getName()) && !Pattern.matches(PATTERN, value)) {
            step.addIncorrectValue(field.getName(), PATTERN);
            problems = true;
        } else {
            step.removeIncorrectValueIfExists(field.getName(), PATTERN);
        }
    }

    private boolean checkIfStepIsNotValid(GuiPackStepBean stepBean) {
        // Multi-load steps need a profile, a region and selected versions, while steps with a
        // source profile need only a profile. Other steps are judged only by the validity state
        // the bean already holds.
        if (stepBean.isMultiLoad()) {
            stepBean.resetValidation();
            checkProfileCodeForMultiLoad(stepBean);
            checkRegionCodeForMultiLoad(stepBean);
            checkSelectedVersionsForMultiLoad(stepBean);
        } else if (stepBean.isStepWithSourceProfile()) {
            stepBean.resetValidation();
            checkProfileCodeForMultiLoad(stepBean);
        }
        return !stepBean.isValid();
    }

    private void checkProfileCodeForMultiLoad(GuiPackStepBean stepBean) {
        if (StringUtils.isBlank(stepBean.getProfileCode())) {
            stepBean.addCustomProblem("superpack.profile.empty");
        }
    }

    private void checkRegionCodeForMultiLoad(GuiPackStepBean stepBean) {
        if (StringUtils.isBlank(stepBean.getRegionCode())) {
            stepBean.addCustomProblem("superpack.region.empty");
        }
    }

    private void checkSelectedVersionsForMultiLoad(GuiPackStepBean stepBean) {
        if (CollectionUtils.isEmpty(stepBean.getSelectedVersions())) {
            stepBean.addCustomProblem("superpack.versions.empty");
        }
    }

    /**
     * Clears the entry held under "superpack.exp.incorrectDesc" for this field name.
     */
    private void removeProblemIfExists(GuiPackStepBean step, Field field) {
        step.removeProblemIfExists("superpack.exp.incorrectDesc", field.getName());
    }

    private void checkIfProblem(GuiPackStepBean step, Field field) {
        if (DefaultBody.isRequired(field)) {
            markAsInvalid(step, field);
        } else {
            removeProblemIfExists(step, field);
        }
    }

    /**
     * Records the field name as a problem on the step and fails the whole conversion.
     */
    private void markAsInvalid(GuiPackStepBean step, Field field) {
        step.addProblem(field.getName());
        problems = true;
    }
}
