// Stand-in for the Vaadin add-on ContextHelp (org.vaadin.jonatan:contexthelp, not on Maven Central): where a help bubble goes.
package org.vaadin.jonatan.contexthelp.widgetset.client.ui;

public enum Placement {
    RIGHT
}
