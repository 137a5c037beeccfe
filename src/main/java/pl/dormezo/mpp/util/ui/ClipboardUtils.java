/*
 * Adds to a layout a hidden label holding the text and a ClipboardButton that targets the label by
 * id, so a click copies the text and a success shows a notification. The label is added first,
 * then the button. The flag picks an empty caption with the "clipboard" style, or the localized
 * caption with "clipboard-mpp-button".
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;

import java.util.UUID;

import pl.dormezo.mpp.ui.Messages;

@Deprecated
public class ClipboardUtils {

    private ClipboardUtils() {
        throw new UnsupportedOperationException();
    }

    public static ClipboardButton addCopyToClipboardButton(Layout layout, String textToCopy, boolean replaceButtonWithIcon) {
        String copyId = getLabelId();
        final Label label = new Label(textToCopy);
        label.addStyleName("hide-label");
        label.setId(copyId);

        layout.addComponent(label);
        ClipboardButton button = clipboardButton(copyId, replaceButtonWithIcon);
        layout.addComponent(button);

        return button;
    }

    private static String getLabelId() {
        // A random UUID keeps the ids of the labels on one page distinct.
        return "copyToClipboard_" + UUID.randomUUID();
    }

    private static ClipboardButton clipboardButton(String targetId, boolean replaceButtonWithIcon) {
        ClipboardButton clipboardButton = new ClipboardButton(targetId);
        // With the flag set the button shows no caption text and relies on the "clipboard" style
        // for its look.
        clipboardButton.setClipboardButtonCaption(replaceButtonWithIcon
                ? ""
                : Messages.message("common.clipboard.button.caption"));
        clipboardButton.setStyleName(replaceButtonWithIcon
                ? "clipboard"
                : "clipboard-mpp-button");
        clipboardButton.addSuccessListener(() -> Notification.show(Messages.message("common.clipboard.copy")));

        return clipboardButton;
    }
}
