// Stand-in for the Vaadin add-on JSClipboard (com.github.vaadin4qbanos:jsclipboard, whose jar holds its main classes as
// sources only): a button that copies the text of the page element with the given id to the clipboard.
package com.vaadin.jsclipboard;

import com.vaadin.ui.Button;

import elemental.json.Json;

import java.util.ArrayList;
import java.util.List;

public class ClipboardButton extends Button {

    public interface SuccessListener extends JSClipboard.SuccessListener {
    }

    private final List<SuccessListener> listeners = new ArrayList<>();

    public ClipboardButton(String targetId) {
        addClickListener(e -> JSClipboard.copy(this,
                "(document.getElementById(" + Json.create(targetId).toJson() + ")||{}).textContent||''", listeners));
    }

    public void setClipboardButtonCaption(String caption) {
        setCaption(caption);
    }

    public void addSuccessListener(SuccessListener listener) {
        listeners.add(listener);
    }
}
