// Stand-in for the Vaadin add-on JSClipboard (com.github.vaadin4qbanos:jsclipboard, whose jar holds its main classes as
// sources only): copies text to the browser clipboard by page JavaScript and calls the success listeners back once the
// browser confirms the copy.
package com.vaadin.jsclipboard;

import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;

import java.io.Serializable;
import java.util.List;

public final class JSClipboard {

    public interface SuccessListener extends Serializable {
        void onSuccess();
    }

    private JSClipboard() {
    }

    /** textJs is a JavaScript expression that gives the text to copy. */
    static void copy(Component owner, String textJs, List<? extends SuccessListener> listeners) {
        JavaScript js = owner.getUI().getPage().getJavaScript();
        String callback = "jsclipboard_" + owner.getConnectorId();
        js.addFunction(callback, args -> listeners.forEach(SuccessListener::onSuccess));
        js.execute("(function(t,f){if(navigator.clipboard&&window.isSecureContext){navigator.clipboard.writeText(t).then(f);return;}"
                + "var a=document.createElement('textarea');a.value=t;document.body.appendChild(a);a.select();"
                + "var ok=document.execCommand('copy');document.body.removeChild(a);if(ok)f();})(" + textJs + ",window." + callback + ");");
    }
}
