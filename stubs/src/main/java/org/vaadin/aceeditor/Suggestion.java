// Stand-in for the Vaadin add-on AceEditor (org.vaadin.addons:aceeditor, not on Maven Central): one code suggestion.
package org.vaadin.aceeditor;

import java.io.Serializable;

public class Suggestion implements Serializable {

    private final String displayText;
    private final String descriptionText;
    private final String suggestionText;

    public Suggestion(String displayText, String descriptionText) {
        this(displayText, descriptionText, displayText);
    }

    public Suggestion(String displayText, String descriptionText, String suggestionText) {
        this.displayText = displayText;
        this.descriptionText = descriptionText;
        this.suggestionText = suggestionText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getSuggestionText() {
        return suggestionText;
    }
}
