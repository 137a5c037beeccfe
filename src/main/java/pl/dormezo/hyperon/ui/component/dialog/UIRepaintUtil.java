/*
 * Runs UI changes through UI.access so they execute under the session lock; the second overload
 * first makes the given UI current for threads that lack one.
 */
package pl.dormezo.hyperon.ui.component.dialog;

import com.vaadin.ui.UI;

import java.util.Objects;

public final class UIRepaintUtil {

    private UIRepaintUtil() {
        throw new UnsupportedOperationException();
    }

    public static void repaint(Runnable repaintAction) {
        UI.getCurrent().access(repaintAction);
    }

    public static void repaint(Runnable repaintAction, UI ui) {
        Objects.requireNonNull(ui, "ui must not be null");
        UI.setCurrent(ui);
        repaint(repaintAction);
    }

}
