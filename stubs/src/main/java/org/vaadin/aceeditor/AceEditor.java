// Stand-in for the Vaadin add-on AceEditor (org.vaadin.addons:aceeditor, not on Maven Central): a monospaced core TextArea
// that holds and returns the code. There is no client-side Ace here, so worker and script paths load nothing.
package org.vaadin.aceeditor;

import com.vaadin.ui.TextArea;

import java.util.ArrayList;
import java.util.List;

public class AceEditor extends TextArea {

    private final List<String> rowAnnotations = new ArrayList<>();
    private AceMode mode;
    private AceTheme theme;

    public AceEditor() {
        addStyleName("ace-editor");
        setWordWrap(false);
    }

    public void setMode(AceMode mode) {
        this.mode = mode;
    }

    public void setTheme(AceTheme theme) {
        if (this.theme != null) {
            removeStyleName("ace-" + this.theme.name());
        }
        this.theme = theme;
        addStyleName("ace-" + theme.name());
    }

    public void setUseWorker(boolean useWorker) {
        // no client-side syntax worker in this stand-in
    }

    public void setThemePath(String path) {
        // no client-side theme files to load
    }

    public void setModePath(String path) {
        // no client-side mode files to load
    }

    public void setWorkerPath(String path) {
        // no client-side worker files to load
    }

    public AceDoc getDoc() {
        return new AceDoc(!rowAnnotations.isEmpty());
    }

    public void clearRowAnnotations() {
        rowAnnotations.clear();
    }
}
