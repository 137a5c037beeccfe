// Stand-in for the Vaadin add-on PopupButton (org.vaadin.addons:popupbutton, not on Maven Central): a core Button
// that shows its content in a small window next to the pointer.
package org.vaadin.hene.popupbutton;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

public class PopupButton extends Button {

    private final Window popup = new Window();

    public PopupButton(String caption) {
        super(caption);
        popup.setResizable(false);
        popup.addStyleName("popupbutton-popup");
        addClickListener(e -> {
            if (popup.getParent() == null) {
                popup.setPosition(e.getClientX(), e.getClientY());
                getUI().addWindow(popup);
            } else {
                popup.close();
            }
        });
    }

    public void setContent(Component content) {
        popup.setContent(content);
    }

    public Component getContent() {
        return popup.getContent();
    }
}
