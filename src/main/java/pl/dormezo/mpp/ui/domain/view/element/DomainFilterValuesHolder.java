package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the attribute grid filters of each domain element path, so they are restored when the
 * element is shown again in this UI.
 */
@SpringComponent
@UIScope
public class DomainFilterValuesHolder {

    private final Map<String, Map<String, String>> filtersByPath = new HashMap<>();

    public void addFilter(String path, String property, String value) {
        filtersByPath.computeIfAbsent(path, p -> new LinkedHashMap<>()).put(property, value);
    }

    public Set<Map.Entry<String, String>> getEntries(String path) {
        return filtersByPath.getOrDefault(path, new LinkedHashMap<>()).entrySet();
    }

    public void clearFilters(String path) {
        filtersByPath.remove(path);
    }
}
