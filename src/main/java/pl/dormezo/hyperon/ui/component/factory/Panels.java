/*
 * Builds full-size borderless panels with the nested-panel style; the caption and content variants
 * start from the plain panel and add one setting each.
 */
package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.themes.ValoTheme;

/**
 * Factory of borderless panels nested in dialogs and views; they scroll their content.
 */
public final class Panels {

    private Panels() {
    }

    public static Panel nestedPanel() {
        Panel panel = new Panel();
        panel.addStyleName(ValoTheme.PANEL_BORDERLESS);
        panel.addStyleName("nested-panel");
        // Full size makes the panel fill its parent, so larger content scrolls inside the panel.
        panel.setSizeFull();
        return panel;
    }

    public static Panel nestedPanel(String caption) {
        Panel panel = nestedPanel();
        panel.setCaption(caption);
        return panel;
    }

    public static Panel nestedPanel(Component content) {
        Panel panel = nestedPanel();
        panel.setContent(content);
        return panel;
    }
}
