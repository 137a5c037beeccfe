package pl.dormezo.hyperon.ui.component.factory;

import static pl.dormezo.hyperon.ui.component.factory.Buttons.basicButton;
import static pl.dormezo.hyperon.ui.component.factory.Buttons.styledButton;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;

/**
 * Factory of some application buttons.
 */
public final class PopupButtons {

    /**
     * Static factory only; instantiation is rejected even via reflection.
     */
    private PopupButtons() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a accept button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createAcceptButton(ClickListener listener) {
        return createPopupButton(message("common.accept"), listener);
    }

    /**
     * Creates a cancel button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createCancelButton(ClickListener listener) {
        // The basic style with the popup cancel class is applied, with no keyboard shortcut.
        final Button button = basicButton(message("common.cancel"));
        button.addStyleName("cancel-action-popup");
        button.addClickListener(listener);
        return button;
    }

    /**
     * Creates a close button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createCloseButton(ClickListener listener) {
        // The styled button is used with no extra style class and no shortcut.
        final Button button = styledButton(message("common.close"));
        button.addClickListener(listener);
        return button;
    }

    /**
     * Create a new button.
     *
     * @param listener Click handler
     */
    public static Button createPopupButton(String message, ClickListener listener) {
        // Also used by createAcceptButton. The captions here are not marked as HTML, so they are
        // shown as plain text.
        var button = styledButton(message);
        button.addStyleName("complex-right");
        button.addStyleName("select-action-popup");
        button.addClickListener(listener);
        return button;
    }
}
