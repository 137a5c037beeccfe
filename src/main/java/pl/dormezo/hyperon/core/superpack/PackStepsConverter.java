/*
 * Turns a collection of pack step beans into the mpp-pack XML string, validating each step on the
 * way. convertToXMLDocument walks the steps once through createPropertiedElement, which emits one
 * element per valid step and fills its attributes by reflection over the wrapped step object's
 * fields. Check results are written back onto each bean, and a failure raises the shared problems
 * flag instead of stopping the walk, so every step collects its errors. A raised flag makes the
 * method log all steps' errors and throw; otherwise the serialised root element is returned.
 */
package pl.dormezo.hyperon.core.superpack;

import com.google.common.collect.Sets;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import java.lang.annotation.Annotation;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.superpack.imports.XMLTools;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;

@Slf4j
public class PackStepsConverter {

	/**
	 * Fields never written as attributes; filter is emitted as a child CDATA element instead.
	 */
	private static final Set<String> FIELD_TO_OMIT = Sets.newHashSet("serialVersionUID", "value", "filter");

	public static final String XML_GREGORIAN_CALENDAR_TYPE = "XMLGregorianCalendar";
	public static final String PROPERTY_TYPE = "PropertyType";
	public static final String ERROR_TYPE = "ErrorType";
	public static final String PROPERTY_ELEMENT = "Property";

	private static final String PROPERTIES_ELEMENT = "properties";
	private static final String MPP_PACK = "mpp-pack";

	private static final String FILTER_ELEMENT = "filter";
	/**
	 * Accepted value of a field named file: letters, digits, hyphens and underscores ending in
	 * lowercase .zip, e.g. pack_v2.zip passes while my pack.zip and pack.ZIP fail.
	 */
	private static final String PATTERN = "[a-zA-Z\\-_0-9]+\\.zip";

	private final Collection<PackStepBean> steps;
	
	/**
	 * Only ever set to true after construction, so once raised every later conversion on the same
	 * instance throws.
	 */
	private boolean problems;

	private final SetProfileStepValidator setProfileStepValidator;

	public PackStepsConverter(Collection<PackStepBean> steps, SetProfileStepValidator setProfileStepValidator) {
		this.steps = steps;
		this.problems = false;
		this.setProfileStepValidator = setProfileStepValidator;
	}

	public String convertToXMLDocument() throws StepsConversionException {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement(MPP_PACK);
			Iterator<PackStepBean> stepIterator = steps.iterator();
			Element propertiesElement = createPropertiedElement(doc, rootElement, stepIterator);
			if (propertiesElement != null) {
				rootElement.appendChild(propertiesElement);
			}
			if (problems) {
				steps.forEach(step -> log.error("Step: {}. Errors: {}", step.getName(), step.getErrorMessages()));
				throw new OblevikRuntimeException("not all required set");
			} else {
				return XMLTools.getXMLAsString(rootElement);
			}
		} catch (ParserConfigurationException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new StepsConversionException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Consecutive Property steps are grouped under one properties element, while any other step
	 * becomes its own child of the root. A non-Property step first flushes the open group, so
	 * document order follows step order: P, P, X, P yields properties(P,P), X, and the still-open
	 * properties(P) is returned for the caller to append.
	 */
	private Element createPropertiedElement(Document doc, Element rootElement, Iterator<PackStepBean> stepIterator) {
		Element propertiesElement = null;
		while (stepIterator.hasNext()) {
			PackStepBean step = stepIterator.next();
			step.resetValidation();
			// An invalid step is left out of the XML, but the loop goes on so later steps are
			// still validated.
			if (checkIfStepIsNotValid(step)) {
				problems = true;
				continue;
			}
			if (PROPERTY_ELEMENT.equals(step.getName())) {
				if (propertiesElement == null) {
					propertiesElement = doc.createElement(PROPERTIES_ELEMENT);
				}
				Element element = doc.createElement(StringUtils.uncapitalize(step.getName()));
				addAttributes(element, step, null);
				propertiesElement.appendChild(element);
			} else {
				if (propertiesElement != null) {
					rootElement.appendChild(propertiesElement);
					propertiesElement = null;
				}
				Element element = doc.createElement(StringUtils.uncapitalize(step.getName()));
				// Created holding the text filter and attached only when a filter is set;
				// setFilter later overwrites its content with the step's filter string.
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

	private void addAttributes(Element element, PackStepBean step, CDATASection filterElement) {
		// getDeclaredFields sees only fields declared on the step object's own class, not
		// inherited ones; setAccessible lets private fields be read.
		Field[] fields = step.getStep().getClass().getDeclaredFields();
		for (Field field : fields) {
			if (!isToOmit(field.getName())) {
				field.setAccessible(true);
				setAttribute(element, step, field);
			}
		}
		if (step.isFilterSet()) {
			setFilter(step, filterElement);
		}
	}

	private void setFilter(PackStepBean step, CDATASection filterElement) {
		if (!step.isNewVersionOK()) {
			problems = true;
		}
		filterElement.setTextContent(step.getFilterString());
	}

	private void setAttribute(Element element, PackStepBean step, Field field) {
		try {
			// A null field adds no attribute and counts as a problem only when it is marked
			// required.
			if (field.get(step.getStep()) == null) {
				checkIfProblem(step, field);
			} else if (field.getType().getName().contains(ERROR_TYPE)) {
				element.setAttribute(field.getName(), ((ErrorType) field.get(step.getStep())).value());
			} else if (field.getType().getName().contains(PROPERTY_TYPE)) {
				element.setAttribute(field.getName(), ((PropertyType) field.get(step.getStep())).value());
			} else if (field.getType().getName().contains(XML_GREGORIAN_CALENDAR_TYPE)) {
				element.setAttribute(field.getName(), ((XMLGregorianCalendar) field.get(step.getStep())).toXMLFormat());
			} else {
				String value = field.get(step.getStep()).toString();
				checkIfValueValid(step, field, value);
				element.setAttribute(field.getName(), value);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			log.error("", e);
		}
	}

	private void checkIfValueValid(PackStepBean step, Field field, String value) {
		if (StringUtils.isBlank(value)) {
			markAsInvalid(step, field);
		} else {
			removeProblemIfExists(step, field);
		}

		// Runs even for blank values, so an empty file field is flagged both as blank and as not
		// matching the pattern.
		if (StringUtils.equals("file", field.getName()) && !Pattern.matches(PATTERN, value)) {
			step.addIncorrectValue(field.getName(), PATTERN);
			problems = true;
		} else {
			step.removeIncorrectValueIfExists(field.getName(), PATTERN);
		}
	}

	/**
	 * The set-profile check runs first; multi-load steps then need a profile code, a region code
	 * and at least one selected version, while source-profile steps need only a profile code. The
	 * verdict comes from the bean's own isValid.
	 */
	public boolean checkIfStepIsNotValid(PackStepBean stepBean) {
		if (setProfileStepValidator.supports(stepBean)) {
			setProfileStepValidator.validate(stepBean);
		}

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

	private void checkProfileCodeForMultiLoad(PackStepBean stepBean) {
		if (StringUtils.isBlank(stepBean.getProfileCode())) {
			stepBean.addCustomProblem("superpack.profile.empty");
		}
	}

	private void checkRegionCodeForMultiLoad(PackStepBean stepBean) {
		if (StringUtils.isBlank(stepBean.getRegionCode())) {
			stepBean.addCustomProblem("superpack.region.empty");
		}
	}

	private void checkSelectedVersionsForMultiLoad(PackStepBean stepBean) {
		if (CollectionUtils.isEmpty(stepBean.getSelectedVersions())) {
			stepBean.addCustomProblem("superpack.versions.empty");
		}
	}

	/**
	 * Clears the problem stored under superpack.exp.incorrectDesc for this field, so a value that
	 * became valid since the last run loses its old error.
	 */
	private void removeProblemIfExists(PackStepBean step, Field field) {
		step.removeProblemIfExists("superpack.exp.incorrectDesc", field.getName());
	}

	private void checkIfProblem(PackStepBean step, Field field) {
		if (isRequired(field)) {
			markAsInvalid(step, field);
		} else {
			removeProblemIfExists(step, field);
		}
	}

	private void markAsInvalid(PackStepBean step, Field field) {
		step.addProblem(field.getName());
		problems = true;
	}

	public static boolean isToOmit(String fieldName) {
        return FIELD_TO_OMIT.contains(fieldName);
	}

	/**
	 * Read from each annotation's string form, so any annotation printing required=true counts,
	 * whatever its type; only annotations retained at runtime are visible to getAnnotations.
	 */
	public static boolean isRequired(Field field) {
		for (Annotation annotation : field.getAnnotations()) {
			if (annotation.toString().contains("required=true")) {
				return true;
			}
		}
		return false;
	}

}
