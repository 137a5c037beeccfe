/*
 * Spring bean that runs once after construction. It reads every property whose key starts with
 * "hyperon.extension", routes each one to a provider for its area, and then drops components that
 * fail validation. Keys are consumed segment by segment: first the extension prefix, then the area
 * key, and the area provider splits whatever remains. Providers are created lazily and held in an
 * EnumMap, which the public getters only read.
 */
package pl.dormezo.mpp.ui.extension;

import static pl.dormezo.mpp.ui.extension.PropertyUtils.addPropertySeparator;
import static pl.dormezo.mpp.ui.extension.PropertyUtils.removePrefix;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;
import pl.dormezo.mpp.utils.spring.HyperonPropertyProvider;

@Component
public class ExtensionComponentProvider {
    private static final Logger log = LoggerFactory.getLogger(ExtensionComponentProvider.class);

    private static final String EXTENSION_PROPERTY_PREFIX = "hyperon.extension";

    /**
     * Holds only areas for which at least one property reached a provider. An area stays here even
     * after all its components are removed, so hasExtension can be true while
     * getExtensionComponents returns an empty list.
     */
    private Map<ExtensionArea, ExtensionAreaComponentProvider> areaToComponentProviderMapping=
            new EnumMap<>(ExtensionArea.class);

    @PostConstruct
    private void initExtensions() {
        HyperonPropertyProvider.getProperties().forEach((key, value) -> {
            if (isExtensionProperty(key))
                resolveExtensionProperty(key, value);
        });
        // Runs after every property has been processed, so each component is checked with all of
        // its properties applied.
        validateProviders();
    }

    private void resolveExtensionProperty(String key, String value) {
        // A null value is logged and skipped without creating any provider or component.
        if (value == null) {
            log.warn("skipping property:{} because of null value", key);
        } else {
            log.debug("resolving extension property:{} with value:{}", key,
                      value);
            try {
                boolean resolvedProperty = addComponentProperty(key, value);
                if (!resolvedProperty) {
                    log.warn("could not resolve property:{} with value:{}", key,
                             value);
                }
            }
            catch (Exception e) {
                log.error(
                        "resolving extension property:{} with value:{} failed, "
                                + "error:{}", key, value, e);
            }
        }
    }

    private boolean isExtensionProperty(String key) {
        // The prefix is tested without the trailing '.', so a key like "hyperon.extensions.x"
        // passes here. It then keeps its full text after removePrefix and is matched against the
        // area keys unchanged.
        return key.startsWith(EXTENSION_PROPERTY_PREFIX);
    }

    private boolean addComponentProperty(String key, String value){
        String areaProperty = removePrefix(key,
                                           addPropertySeparator(EXTENSION_PROPERTY_PREFIX));
        log.trace("removed extension prefix, area property key:{}", areaProperty);
        // The first area in enum order whose key prefixes the remaining text wins; text that
        // matches no area returns false, which the caller logs.
        for (ExtensionArea area : ExtensionArea.values()) {
            if (StringUtils.startsWith(areaProperty, area.getPropertyKey())) {
                return addComponentProperty(
                        area,
                        removePrefix(
                                areaProperty,
                                addPropertySeparator(area.getPropertyKey())),
                        value
                                           );
            }
        }
        return false;
    }

    private boolean addComponentProperty(ExtensionArea extensionArea, String componentProperty, String value){
        log.trace("resolving component property:{} in area:{}",
                  componentProperty,extensionArea);
        // The provider is created before the property is added, so it stays registered even when
        // addExtensionProperty returns false or throws.
        areaToComponentProviderMapping.computeIfAbsent(extensionArea,ExtensionAreaComponentProviderFactory::createProvider);
        return areaToComponentProviderMapping.get(extensionArea).addExtensionProperty(componentProperty,value);
    }

    private void validateProviders() {
        areaToComponentProviderMapping.forEach((area,provider)->{
            Map<String, ValidationResult> validationResult = provider.validate();
            // Removal goes through the provider while iterating the separate result map, so the
            // provider's own map is not changed during that iteration.
            validationResult.entrySet().stream().filter(entry->!entry.getValue().isOk()).forEach(entry->{
                log.info("removing component:{} in area:{} because of errors:{}",
                         entry.getKey(), area, entry.getValue().getMessages());
                provider.removeComponent(entry.getKey());
            });
        });
    }

    public boolean hasExtension(ExtensionArea area){
        return areaToComponentProviderMapping.containsKey(area);
    }

    public <T extends ExtensionComponentDetails> List<T> getExtensionComponents(ExtensionArea area){
        // Raw cast to List: element types are not checked, so a mismatched T fails only where the
        // caller uses an element.
        return (List) getExtensionProvider(area).map(
                ExtensionAreaComponentProvider::getExtensionComponents)
                .orElse(Collections.emptyList());
    }

    private Optional<ExtensionAreaComponentProvider> getExtensionProvider(ExtensionArea area) {
        return Optional.ofNullable(
                areaToComponentProviderMapping.get(area));
    }

    public Set<String> getExtensionElementIds(
            ExtensionArea area) {
        // Returns an empty set when the area has no provider; otherwise it returns the provider's
        // live key set.
        return getExtensionProvider(area).map(
                ExtensionAreaComponentProvider::getExtensionKeys)
                .orElse(Collections.emptySet());
    }

    public <T extends ExtensionComponentDetails> Optional<T> getExtensionComponent(ExtensionArea area, String componentId){
        return getExtensionProvider(area)
                .flatMap(provider->provider.getExtensionComponent(componentId));
    }

}
