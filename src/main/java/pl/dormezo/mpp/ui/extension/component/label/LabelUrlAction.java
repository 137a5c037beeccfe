/*
 * Extends the generic URL action with a map from response values to display details, and holds it
 * to the label's rules. Property resolution lets the base class try first. Only names under the
 * response property that the base rejects are split into a response value and a remaining key, and
 * the matching details object resolves that key. Validation merges the base errors, the label
 * rules and every details object's messages into one error result. Lookups by status return empty
 * when no details were declared for that value.
 */
package pl.dormezo.mpp.ui.extension.component.label;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import pl.dormezo.mpp.ui.extension.PropertyUtils;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.url.UrlAction;
import pl.dormezo.mpp.ui.extension.component.url.UrlResponseAction;

@EqualsAndHashCode(callSuper = false)
class LabelUrlAction extends UrlAction {

    /**
     * Keyed by the response value text taken from the property name, so several properties for one
     * value share one details object.
     */
    private Map<String, UrlLabelResponseDetails> responseValueToDetailsMapping =
        new HashMap<>();

    @Override
    public boolean resolveProperty(String property, String value) {

        if (Objects.isNull(property) || Objects.isNull(value))
            return false;

        String propertyWithoutActionPrefix = removeActionPrefix(property);

        // Base handling runs first, so method names, response and redirect never reach the map. A
        // longer name under the response property fails there because it is neither an exact match
        // nor an HTTP method.
        boolean resolvedProperty = super.resolveProperty(propertyWithoutActionPrefix, value);

        if (!resolvedProperty && isResponseDetailsProperty(propertyWithoutActionPrefix)) {
            return resolveResponseDetails(
                PropertyUtils.removePrefix(
                    propertyWithoutActionPrefix,
                    PropertyUtils.addPropertySeparator(RESPONSE_PROPERTY)
                ),
                value
            );
        }

        return resolvedProperty;
    }

    private boolean resolveResponseDetails(String responseDetailsProperty, String value) {

        // The text before the first dot is the response value and the text after it is the details
        // key. For a remainder of 200.color, the map key is 200. A remainder with no dot is
        // rejected without touching the map.
        int separatorIndex = responseDetailsProperty.indexOf('.');

        if (separatorIndex < 0)
            return false;

        String responseValue = responseDetailsProperty.substring(0, separatorIndex);

        responseValueToDetailsMapping.computeIfAbsent(responseValue, key -> new UrlLabelResponseDetails());

        return responseValueToDetailsMapping.get(responseValue).resolve(
                PropertyUtils.removePrefix(
                    responseDetailsProperty,
                    PropertyUtils.addPropertySeparator(responseValue)
                ),
                value
            );
    }

    private boolean isResponseDetailsProperty(String property) {
        // Excludes the bare response property, which sets the response action rather than details.
        return property.startsWith(UrlAction.RESPONSE_PROPERTY) && !UrlAction.RESPONSE_PROPERTY.equals(property);
    }

    @Override
    public ValidationResult validate() {

        ValidationResult validationResult = super.validate();

        // The checks do not stop at the first failure, so every violated rule is reported
        // together.
        if (getResponseAction() != UrlResponseAction.PARSE) {
            validationResult = addErrorMessage(validationResult, "response can be only parsed");
        }

        if (isRedirect()) {
            validationResult = addErrorMessage(validationResult, "label can't redirect");
        }

        if (responseValueToDetailsMapping.isEmpty()) {
            validationResult = addErrorMessage(validationResult, "at least one response value must be given");
        }
        else {
            validationResult = validateResponseDetails(validationResult);
        }

        return validationResult;
    }

    private ValidationResult validateResponseDetails(ValidationResult validationResult) {

        // Messages from all details objects are gathered, whether each of their results is ok or
        // not.
        List<String> detailsErrorMessages = responseValueToDetailsMapping.values()
            .stream()
            .flatMap(responseDetails -> responseDetails.validate().getMessages().stream())
            .collect(Collectors.toList());

        return !detailsErrorMessages.isEmpty()
            ? addErrorMessages(validationResult, detailsErrorMessages)
            : validationResult;
    }

    private ValidationResult addErrorMessages(ValidationResult validationResult, Collection<String> errorMessages) {
        ValidationResult errorValidationResult = validationResult;

        for (String errorMessage : errorMessages) {
            errorValidationResult = addErrorMessage(errorValidationResult, errorMessage);
        }

        return errorValidationResult;
    }

    private ValidationResult addErrorMessage(ValidationResult validationResult, String errorMessage) {

        // An ok result is replaced by a fresh error result, so the first message turns it into a
        // failure. Later messages are added to the existing error.
        return validationResult.isOk()
            ? ValidationResult.createErrorResult()
                .withMessage(errorMessage)
            : validationResult.withMessage(errorMessage);

    }

    /**
     * The status must equal, exactly, the response value text used in the property names.
     */
    Optional<UrlLabelResponseDetails> getResponseDetails(String status) {
        return Optional.ofNullable(responseValueToDetailsMapping.get(status));
    }

    Optional<String> getStatusColor(String status) {
        return getResponseDetails(status).map(UrlLabelResponseDetails::getColor);
    }
}
