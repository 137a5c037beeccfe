// Stand-in for the Vaadin add-on AceEditor (org.vaadin.addons:aceeditor, not on Maven Central): gives code suggestions at a cursor
// position and applies the chosen one to the text.
package org.vaadin.aceeditor;

import java.util.List;

public interface Suggester {

    List<Suggestion> getSuggestions(String text, int cursor);

    String applySuggestion(Suggestion suggestion, String text, int cursor);
}
