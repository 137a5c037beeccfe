package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;

/**
 * Static factory for creating warnings.
 */
public final class Warnings {

    /**
     * Static factory only; instantiation is rejected.
     */
    private Warnings() {
        throw new UnsupportedOperationException();
    }

    /**
     * Shows a warning notification.
     *
     * @param title Title of warning.
     * @param msg   Message
     */
    public static void showWarning(String title, String msg) {
        // Notification.show needs a current page, so call this from a request thread or from
        // inside UI.access.
        Notification.show(title, msg, Type.WARNING_MESSAGE);
    }

    /**
     * Shows an error notification.
     *
     * @param title Title of error.
     * @param msg   Message
     */
    public static void showError(String title, String msg) {
        Notification.show(title, msg, Type.ERROR_MESSAGE);
    }

    /**
     * Shows an info notification.
     *
     * @param title Title of info.
     * @param msg   Message
     */
    public static void showInfo(String title, String msg) {
        Notification.show(title, msg, Type.HUMANIZED_MESSAGE);
    }
}
