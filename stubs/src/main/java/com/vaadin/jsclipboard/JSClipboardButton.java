// Stand-in for the Vaadin add-on JSClipboard (com.github.vaadin4qbanos:jsclipboard, whose jar holds its main classes as
// sources only): a button that copies the text of a component (label or field value, else its caption) to the
// clipboard.
package com.vaadin.jsclipboard;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import elemental.json.Json;

import java.util.ArrayList;
import java.util.List;

public class JSClipboardButton extends Button {

    private final List<JSClipboard.SuccessListener> listeners = new ArrayList<>();

    public JSClipboardButton(Component source) {
        this(source, null);
    }

    public JSClipboardButton(Component source, String caption) {
        super(caption);
        addClickListener(e -> JSClipboard.copy(this, Json.create(textOf(source)).toJson(), listeners));
    }

    public void addSuccessListener(JSClipboard.SuccessListener listener) {
        listeners.add(listener);
    }

    private static String textOf(Component source) {
        Object text = source instanceof Label ? ((Label) source).getValue()
                : source instanceof HasValue ? ((HasValue<?>) source).getValue() : source.getCaption();
        return text == null ? "" : text.toString();
    }
}
