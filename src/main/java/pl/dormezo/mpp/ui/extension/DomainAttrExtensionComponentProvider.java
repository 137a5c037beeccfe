/*
 * Collects button definitions for the domain attribute extension area from flat property keys,
 * keyed by button id. addExtensionProperty strips the button component key, then addButtonProperty
 * splits off the button id, creates that button's details object on first use and lets it resolve
 * the rest of the property. Once all properties are added, validate reports one result per button
 * and removeComponent drops the failing ones. The getters then expose only the buttons that
 * remain.
 */
package pl.dormezo.mpp.ui.extension;

import static pl.dormezo.mpp.ui.extension.PropertyUtils.addPropertySeparator;
import static pl.dormezo.mpp.ui.extension.PropertyUtils.removePrefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.ui.extension.component.button.DomainAttrExtensionButtonDetails;

class DomainAttrExtensionComponentProvider
        implements ExtensionAreaComponentProvider {
    private static final Logger log= LoggerFactory.getLogger(DomainAttrExtensionComponentProvider.class);


    /**
     * Keyed by the text before the first '.' of the button property; being a HashMap, it returns
     * buttons in no fixed order.
     */
    private Map<String, DomainAttrExtensionButtonDetails> buttonIdToExtensionDetailsMapping=new HashMap<>();
    @Override
    public <T extends ExtensionComponentDetails> List<T> getExtensionComponents(){return (List<T>) new ArrayList<>(buttonIdToExtensionDetailsMapping.values());}
    @Override
    public Set<String> getExtensionKeys(){return buttonIdToExtensionDetailsMapping.keySet();}
    @Override
    public <T extends ExtensionComponentDetails> Optional<T> getExtensionComponent(String componentId){return Optional.ofNullable((T) buttonIdToExtensionDetailsMapping.get(componentId));}
    @Override
    public boolean addExtensionProperty(String property, String value) {
        log.debug(
                "adding property:{} with value:{} to domain attribute extension",
                property, value);
        // The first component in enum order whose key prefixes the property decides the outcome. A
        // match on any component other than BUTTON throws rather than being skipped, and no match
        // at all returns false.
        for (ExtensionComponent component : ExtensionComponent.values()) {
            if (StringUtils.startsWith(
                    property,
                    component.getPropertyKey())) {
                if (ExtensionComponent.BUTTON == component) {
                    // removePrefix strips "<key>." only when it is present, so a property that
                    // starts with the key but has no separator after it is passed on whole.
                    return addButtonProperty(
                            removePrefix(
                                    property,
                                    addPropertySeparator(component
                                            .getPropertyKey())),
                            value
                                                                     );
                } else {
                    throw new IllegalArgumentException("only " +
                            ExtensionComponent.BUTTON +
                            " supported in domain attribute extension");
                }
            }
        }
        return false;
    }

    private boolean addButtonProperty(String buttonProperty, String value) {
        log.debug("adding button property:{} with value:{}", buttonProperty,
                  value);
        // A property without '.' is not resolved. For example, "ok.label" gives id "ok" and the
        // rest "label".
        int separatorIndex = buttonProperty.indexOf('.');
        if (separatorIndex < 0) {
            return false;
        }
        String buttonId =
                buttonProperty.substring(0, separatorIndex);
        // The entry is created before the property is resolved, so a button stays in the map even
        // when this property is unknown; validate decides later whether it is kept.
        buttonIdToExtensionDetailsMapping.computeIfAbsent(
                buttonId,
                btnId -> new DomainAttrExtensionButtonDetails());
        boolean resolvedProperty = resolveButtonProperty(
                buttonIdToExtensionDetailsMapping.get(buttonId),
                removePrefix(
                        buttonProperty,
                        addPropertySeparator(buttonId)
                            ),
                value
                                                        );
        if (!resolvedProperty) {
            log.warn("unknown button property:{} with value:{}", buttonProperty,
                     value);
        }
        return resolvedProperty;
    }

    private boolean resolveButtonProperty(
            DomainAttrExtensionButtonDetails buttonDetails, String property,
            String value) {
        log.trace("resolving button property:{} with value:{}", property, value);
        return buttonDetails.resolve(property, value);
    }

    @Override
    public Map<String, ValidationResult> validate() {
        // A fresh map on every call, holding one entry per button id with that button's own
        // validation result.
        Map<String, ValidationResult> componentIdToResultMapping =
                new HashMap<>();
        buttonIdToExtensionDetailsMapping.forEach((key, value) -> {
            ValidationResult result =
                    componentIdToResultMapping
                            .put(key, value.validate());
        });
        return componentIdToResultMapping;
    }

    @Override
    public void removeComponent(String componentId) {
        buttonIdToExtensionDetailsMapping.remove(componentId);
    }
}
