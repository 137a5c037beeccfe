// Stand-in for the Vaadin add-on ContextHelp (org.vaadin.jonatan:contexthelp, not on Maven Central): keeps the help
// text (HTML) of components and shows it in a notification on request.
package org.vaadin.jonatan.contexthelp;

import com.vaadin.server.Page;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.vaadin.jonatan.contexthelp.widgetset.client.ui.Placement;

public class ContextHelp implements Serializable {

    private final Map<Component, String> helps = new HashMap<>();
    private UI ui;

    public void extend(UI target) {
        ui = target;
    }

    public void addHelpForComponent(Component component, String help, Placement placement) {
        helps.put(component, help);
    }

    public void showHelpFor(Component component) {
        String help = helps.get(component);
        if (help != null) {
            Page page = ui != null ? ui.getPage() : Page.getCurrent();
            new Notification(null, help, Notification.Type.HUMANIZED_MESSAGE, true).show(page);
        }
    }
}
