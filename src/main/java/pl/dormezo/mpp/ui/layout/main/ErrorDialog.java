/*
 * A message-only dialog is 500 by 200 pixels. With a stack trace, it adds a read-only text area
 * and grows to 800 by 500.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;

import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Modal dialog telling of an unexpected error, optionally with its stack trace.
 */
public class ErrorDialog extends InfoDialogBox {

    private static final long serialVersionUID = 1L;

    public ErrorDialog(String message) {
        setCaption(Messages.message("common.error"));
        getLayout().addComponent(new Label(message));
        setWidth(500, Sizeable.Unit.PIXELS);
        setHeight(200, Sizeable.Unit.PIXELS);
    }

    public ErrorDialog(String message, String stackTrace) {
        // Chaining first adds the message label and the small size; the larger size set at the end
        // replaces it.
        this(message);
        TextArea details = new TextArea();
        details.setValue(stackTrace);
        details.setReadOnly(true);
        details.setSizeFull();
        getLayout().addComponent(details);
        // Ratio 1 gives the trace area all spare space, while the label keeps its natural size.
        getLayout().setExpandRatio(details, 1);
        setWidth(800, Sizeable.Unit.PIXELS);
        setHeight(500, Sizeable.Unit.PIXELS);
    }
}
