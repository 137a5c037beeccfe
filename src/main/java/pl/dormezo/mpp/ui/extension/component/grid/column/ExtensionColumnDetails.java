/*
 * Builds a grid column's configuration from flat key-value properties: an optional label, any
 * number of buttons keyed by id, and an optional button visibility action. resolve finds the
 * ExtensionComponent whose property key begins the key, strips that prefix, and routes label keys
 * to one lazily created label and button keys either to the visibility action, when the button id
 * is "visibility", or to the ExtensionButtonDetails for that id, created on first use. validate
 * merges messages from every button, the label and the visibility action, skipping absent parts.
 * The getters expose the result, with an absent label or visibility action as an empty Optional.
 */
package pl.dormezo.mpp.ui.extension.component.grid.column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;
import pl.dormezo.mpp.ui.extension.ExtensionComponent;
import pl.dormezo.mpp.ui.extension.PropertyUtils;
import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.label.ExtensionLabelDetails;
import pl.dormezo.mpp.ui.extension.component.url.VisibilityUrlAction;

@EqualsAndHashCode
@Slf4j
public class ExtensionColumnDetails implements ExtensionComponentDetails {
    /**
     * A button id equal to this value is taken as the visibility section, so no ordinary button
     * can use it as its id.
     */
    private static final String VISIBILITY_PROPERTY_PREFIX = "visibility";

    /**
     * A HashMap, so getButtons and the button messages in validate do not follow the order in
     * which buttons were first resolved.
     */
    private Map<String, ExtensionButtonDetails> buttonIdToExtensionDetailsMapping = new HashMap<>();
    private ExtensionLabelDetails labelDetails;
    private VisibilityUrlAction buttonVisibilityAction;

    @Override
    public ValidationResult validate() {
        List<String> errorMessages = new ArrayList<>();
        // Messages are gathered in the order buttons, label, visibility action; a column with no
        // buttons, no label and no visibility action validates as ok.
        errorMessages.addAll(validateButtons());
        errorMessages.addAll(validateLabel());
        errorMessages.addAll(validateVisibilityAction());
        return errorMessages.isEmpty() ?
                ValidationResult.createOkResult() :
                ValidationResult.createErrorResult().withMessages(errorMessages);
    }

    private Collection<String> validateButtons() {
        // Each button is validated and all their messages are flattened into one list; with no
        // buttons the list is empty.
        return buttonIdToExtensionDetailsMapping.values().stream()
                .flatMap(buttonDetails -> buttonDetails.validate().getMessages().stream())
                .collect(Collectors.toList());
    }

    private Collection<String> validateLabel() {
        // A column without a label adds no label messages.
        return Objects.isNull(labelDetails) ?
                Collections.emptyList() :
                getLabelValidationResult().getMessages();
    }

    private ValidationResult getLabelValidationResult() {
        return labelDetails.validate();
    }

    private Collection<String> validateVisibilityAction() {
        // Without any visibility key the column adds no visibility messages.
        return Objects.isNull(buttonVisibilityAction) ?
                Collections.emptyList() :
                getVisibilityActionValidationResult().getMessages();
    }

    private ValidationResult getVisibilityActionValidationResult() {
        return buttonVisibilityAction.validate();
    }

    @Override
    public boolean resolve(String property, String value) {
        log.trace("resolving property:{} with value:{}", property, value);
        // A null property also ends in false, because StringUtils.startsWith returns false for a
        // null string.
        if (Objects.isNull(value)) {
            return false;
        }
        // The test is a plain prefix match with no separator check, and the first constant in
        // declaration order whose key begins the property wins; later constants are not tried once
        // one matches.
        for (ExtensionComponent component : ExtensionComponent.values()) {
            if (StringUtils.startsWith(property, component.getPropertyKey())) {
                return resolveComponentProperty(property, value, component);
            }
        }
        return false;
    }

    private boolean resolveComponentProperty(String property, String value, ExtensionComponent component) {
        // The component key plus its separator is removed, so the remainder is relative to the
        // chosen component and can be passed straight to it.
        String componentProperty = PropertyUtils.removePrefix(property, PropertyUtils.addPropertySeparator(component.getPropertyKey()));
        switch(component) {
            case LABEL:
                return addLabelProperty(componentProperty, value);
            case BUTTON:
                return addButtonProperty(componentProperty, value);
            // A matched component other than label or button throws rather than returning false,
            // so resolving such a property stops with an exception.
            default: throw new IllegalArgumentException("only " + getSupportedComponents() + " supported in schedule extension");
        }
    }

    private List<ExtensionComponent> getSupportedComponents() {
        return Arrays.asList(ExtensionComponent.LABEL, ExtensionComponent.BUTTON);
    }

    private boolean addLabelProperty(String property, String value) {
        log.trace("resolving label property:{} with value:{}", property, value);
        // Every label key goes to this one instance, created by the first label key even if that
        // key is then rejected.
        if (Objects.isNull(labelDetails)) {
            labelDetails = new ExtensionLabelDetails();
        }
        return labelDetails.resolve(property, value);
    }

    private boolean addButtonProperty(String property, String value) {
        // The button id is the text before the first dot; e.g. "ok.caption" gives id "ok" and
        // property "caption". A property with no dot is not resolved.
        int separatorIndex = property.indexOf('.');
        if (separatorIndex < 0) {
            return false;
        }
        String buttonId = property.substring(0, separatorIndex);
        String buttonProperty = PropertyUtils.removePrefix(property, PropertyUtils.addPropertySeparator(buttonId));
        log.trace("resolving button property:{} with value:{} for button:{}", buttonProperty, value, buttonId);
        // Keys such as "visibility.x" configure the visibility action shared by the column's
        // buttons instead of a button called "visibility".
        if (VISIBILITY_PROPERTY_PREFIX.equals(buttonId)) {
            return resolveVisibilityProperty(buttonProperty, value);
        }
        return resolveDefaultButtonProperty(buttonId, buttonProperty, value);
    }

    private boolean resolveVisibilityProperty(String visibilityProperty, String value) {
        log.trace("resolving visibility property:{} with value:{}", visibilityProperty, value);
        // Created by the first visibility key, so getButtonVisibilityAction returns a value
        // afterwards even if every visibility key was rejected.
        if (Objects.isNull(buttonVisibilityAction)) {
            buttonVisibilityAction = new VisibilityUrlAction();
        }
        boolean resolvedVisibilityAction = buttonVisibilityAction.resolveProperty(visibilityProperty, value);
        if (!resolvedVisibilityAction) {
            log.warn("could not resolve visibility property:{} with value:{} in schedule extension, using default(visible all) strategy", visibilityProperty, value);
        }
        return resolvedVisibilityAction;
    }

    private boolean resolveDefaultButtonProperty(String buttonId, String property, String value) {
        // The button is registered before its property is tried, so a rejected key such as
        // "ok.unknown" still leaves a button "ok"; since the base resolver sends unknown keys to
        // the action section, that button then has an action but reports a missing caption or icon
        // on validation.
        buttonIdToExtensionDetailsMapping.computeIfAbsent(buttonId, btnId -> new ExtensionButtonDetails());
        boolean resolvedProperty = resolveButtonProperty(buttonIdToExtensionDetailsMapping.get(buttonId), property, value);
        if (!resolvedProperty) {
            log.warn("unknown button property:{} with value:{} in schedule extension", property, value);
        }
        return resolvedProperty;
    }

    private boolean resolveButtonProperty(ExtensionButtonDetails buttonDetails, String property, String value) {
        log.trace("resolving button property:{} with value:{}", property, value);
        // Buttons here are always the base type, so only caption, icon and action keys apply to
        // them.
        return buttonDetails.resolve(property, value);
    }

    public Optional<VisibilityUrlAction> getButtonVisibilityAction() {
        return Optional.ofNullable(buttonVisibilityAction);
    }

    public Collection<ExtensionButtonDetails> getButtons() {
        // HashMap.values is a live view, so buttons resolved after this call also appear in the
        // returned collection.
        return buttonIdToExtensionDetailsMapping.values();
    }

    public Optional<ExtensionLabelDetails> getLabelDetails() {
        return Optional.ofNullable(labelDetails);
    }
}
