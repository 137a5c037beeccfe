// Stand-in for the Vaadin add-on AceEditor (org.vaadin.addons:aceeditor, not on Maven Central): editor language modes.
package org.vaadin.aceeditor;

public enum AceMode {
    groovy, javascript, python
}
