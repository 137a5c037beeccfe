/*
 * Holds the setup for one search category: which elements to search and optional per-element
 * settings keyed by AdditionalConfigKey. The two are kept apart, so storing a setting for an
 * element does not add it to the search, and adding an element creates no settings. An element's
 * settings live in a holder made on its first addAdditionalConfig call and are read back singly,
 * as a copied map, or tested for presence.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CategoryConfiguration {

    @Getter
    private final Collection<GlobalSearchElement> searchElements;
    private final Map<GlobalSearchElement, AdditionalConfigHolder> elementToAdditionalConfigMapping;

    public CategoryConfiguration() {
        // The default LinkedHashSet keeps insertion order and ignores a repeated element.
        this(new LinkedHashSet<>());
    }

    /**
     * The given collection is stored as is, not copied, so the caller's later changes show up here
     * and its own rules on order and duplicates apply.
     */
    public CategoryConfiguration(Collection<GlobalSearchElement> elements) {
        searchElements = elements;
        elementToAdditionalConfigMapping = new EnumMap<>(GlobalSearchElement.class);
    }

    public void addSearchElement(GlobalSearchElement element) {
        searchElements.add(element);
    }

    public boolean containsSearchElement(GlobalSearchElement element) {
        return searchElements.contains(element);
    }

    public void addAdditionalConfig(GlobalSearchElement element, AdditionalConfigKey key, Object info) {
        // Creates the holder lazily; from here on containsAdditionalConfig is true for the
        // element, and a repeated key overwrites the earlier value.
        if (!elementToAdditionalConfigMapping.containsKey(element)) {
            elementToAdditionalConfigMapping.put(element, new AdditionalConfigHolder());
        }

        elementToAdditionalConfigMapping.get(element).addInfo(key, info);
    }

    public Object getAdditionalConfig(GlobalSearchElement element, AdditionalConfigKey key) {
        // Null both when the element has no settings and when it has some but none for this key.
        return elementToAdditionalConfigMapping.containsKey(element) ?
                elementToAdditionalConfigMapping.get(element).getInfo(key) :
                null;
    }

    /**
     * Returns a new map, empty when the element has no settings, so callers may change it without
     * touching this configuration.
     */
    public Map<AdditionalConfigKey, Object> getAdditionalConfigAsMap(GlobalSearchElement element) {
        Map<AdditionalConfigKey, Object> additionalConfigMapping = new EnumMap<>(AdditionalConfigKey.class);

        AdditionalConfigHolder additionalConfigHolder = elementToAdditionalConfigMapping.get(element);
        if (additionalConfigHolder != null) {
            additionalConfigMapping.putAll(additionalConfigHolder.keyToConfigObjectMapping);
        }

        return additionalConfigMapping;
    }

    public boolean containsAdditionalConfig(GlobalSearchElement element) {
        return elementToAdditionalConfigMapping.containsKey(element);
    }

    public enum AdditionalConfigKey {

        PARAMETER_CODE, WORKSESSION_ID, PARAMETER_MATRIX_SEARCH_MODE, REGEX_SEARCH_FUNCTION_BODY
    }

    @EqualsAndHashCode
    private class AdditionalConfigHolder {

        private Map<AdditionalConfigKey, Object> keyToConfigObjectMapping = new EnumMap<>(AdditionalConfigKey.class);

        private void addInfo(AdditionalConfigKey key, Object o) {
            keyToConfigObjectMapping.put(key, o);
        }

        private Object getInfo(AdditionalConfigKey key) {
            return keyToConfigObjectMapping.get(key);
        }
    }
}
