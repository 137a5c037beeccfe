/*
 * Lets ResourceBundle.getBundle load typed values from files of custom formats. TypedControl lists
 * the extensions to try and parses each resource it finds into a map through the subclass's
 * readMap. The bundle answers lookups from that map, and ResourceBundle falls back to parent
 * bundles for missing keys.
 */
package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Typed bundle backed by a map of values.
 */
public class TypedResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    private final Map<String, T> values;

    protected TypedResourceBundle(Map<String, T> values) {
        this.values = values;
    }

    @Override
    protected Object handleGetObject(String key) {
        return values.get(key);
    }

    @Override
    protected Set<String> handleKeySet() {
        return values.keySet();
    }

    @Override
    public Enumeration<String> getKeys() {
        // keySet adds the parent bundles' keys, so the enumeration includes inherited ones.
        return Collections.enumeration(keySet());
    }

    /**
     * Loads bundles of the given file formats (extensions); readMap turns one file into values.
     */
    public abstract static class TypedControl<T> extends Control {

        private final List<String> formats;

        protected TypedControl(List<String> formats) {
            this.formats = formats;
        }

        @Override
        public List<String> getFormats(String baseName) {
            return formats;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
            // Builds the locale-suffixed bundle name, then the resource path with the format as
            // its extension.
            InputStream in = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), format));
            if (in == null) {
                // Null tells getBundle to try the next candidate locale or format.
                return null;
            }
            // The stream closes once readMap ends, so readMap must read everything it needs
            // eagerly.
            try (BufferedInputStream stream = new BufferedInputStream(in)) {
                return new TypedResourceBundle<>(readMap(stream));
            }
        }

        protected abstract Map<String, T> readMap(BufferedInputStream inputStream) throws IOException;
    }
}
