// Stand-in for the Vaadin add-on CKEditor wrapper (org.vaadin.alump.ckeditor, not on Maven Central): the editor settings,
// kept as name/value pairs (the core rich-text area of the stand-in field has no settings to apply them to).
package org.vaadin.alump.ckeditor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CKEditorConfig implements Serializable {

    private final Map<String, String> settings = new LinkedHashMap<>();

    public void disableSpellChecker() {
        settings.put("disableNativeSpellChecker", "true");
    }

    public void disableElementsPath() {
        settings.put("removePlugins", "elementspath");
    }

    public void addExtraConfig(String name, String value) {
        settings.put(name, value);
    }

    public void disableResizeEditor() {
        settings.put("resize_enabled", "false");
    }

    public void setEnterMode(String mode) {
        settings.put("enterMode", mode);
    }
}
