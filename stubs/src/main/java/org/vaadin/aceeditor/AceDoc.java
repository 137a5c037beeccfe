// Stand-in for the Vaadin add-on AceEditor (org.vaadin.addons:aceeditor, not on Maven Central): the document state of an editor.
package org.vaadin.aceeditor;

import java.io.Serializable;

public class AceDoc implements Serializable {

    private final boolean rowAnnotations;

    AceDoc(boolean rowAnnotations) {
        this.rowAnnotations = rowAnnotations;
    }

    public boolean hasRowAnnotations() {
        return rowAnnotations;
    }
}
