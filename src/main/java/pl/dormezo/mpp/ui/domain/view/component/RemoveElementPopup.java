package pl.dormezo.mpp.ui.domain.view.component;

import com.vaadin.ui.VerticalLayout;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Confirmation of removing a domain element; the big variant leaves room for the list of
 * references attached to the element.
 */
public final class RemoveElementPopup {

    private RemoveElementPopup() {
    }

    public static void openRemoveElementPopupBig(VerticalLayout content, ConfirmDialogBox.MessageBoxResultHandler handler) {
        open(content, 600, 400, handler);
    }

    public static void openRemoveElementPopupSmall(VerticalLayout content, ConfirmDialogBox.MessageBoxResultHandler handler) {
        open(content, 400, 180, handler);
    }

    private static void open(VerticalLayout content, int width, int height, ConfirmDialogBox.MessageBoxResultHandler handler) {
        ConfirmDialogBox.openConfirm(Messages.message("common.confirmDelete"), content, width, height, handler);
    }
}
