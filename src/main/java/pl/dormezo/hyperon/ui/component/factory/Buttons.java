/*
 * Static factory methods that build Vaadin Button, PopupButton and JSClipboardButton instances
 * with preset style names, captions and listeners. Icon captions come from
 * ButtonStylesProvider.getIconStyle and are paired with setCaptionAsHtml(true), so the markup
 * renders instead of showing as text. Variants build on each other: linkButton() is the base for
 * the link variants, and basicButton(String) and additionalPanelBtn(String) are reused by the
 * panel, cancel and icon overloads. Most buttons carry either the mpp-button or hyperon-button
 * style; the link, reset, selected, icon-only clipboard and unstyled variants carry neither.
 */
package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.jsclipboard.JSClipboardButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.Messages;

public final class Buttons {

    /**
     * Added with addStyleName by the styledButton overloads and the text clipboard button, so it
     * sits alongside any other styles; additionalPanelStyledButton sets it with setStyleName
     * instead.
     */
    private static final String HYPERON_BUTTON_STYLE_NAME = "hyperon-button";
    /**
     * Set with setStyleName by basicButton and additionalPanelBtn(String), which replaces any
     * style names already on the component; callers that need extra styles must add them
     * afterwards, as panelButton and cancelButton do.
     */
    private static final String MPP_BUTTON_STYLE_NAME = "mpp-button";

    private Buttons() {
        // Throwing blocks instantiation even through reflection; the class only holds static
        // factories.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates button with html caption, based on {@link Icon}
     */
    public static Button panelButton(final String caption, final Icon icon) {
        // The caption is the HTML string from getIconStyle combining icon and text; basicButton
        // gives it mpp-button before panel-button is added on top.
        final Button button = basicButton(ButtonStylesProvider.getIconStyle(icon, caption));
        button.setCaptionAsHtml(true);
        button.addStyleName("panel-button");
        return button;
    }

    public static Button cancelButton(final Button.ClickListener listener) {
        final Button button = basicButton(ButtonStylesProvider.getIconStyle(Icon.REFRESH, Messages.message("common.cancel")));
        button.addStyleName("cancel-action");
        button.setCaptionAsHtml(true);
        // Pressing Escape while the shortcut is active fires the same click listeners as a mouse
        // click, so the listener registered next handles both.
        button.setClickShortcut(KeyCode.ESCAPE);
        button.addClickListener(listener);
        return button;
    }

    public static Button basicButton(final String caption) {
        final Button button = new Button(caption);
        // On a fresh button setStyleName leaves mpp-button as the only style; the caption stays
        // plain text, so a caller passing HTML here must enable HTML captions itself, as
        // panelButton and cancelButton do.
        button.setStyleName(MPP_BUTTON_STYLE_NAME);
        return button;
    }

    public static Button basicButton(final Icon icon) {
        final Button button = new Button();
        button.setStyleName(MPP_BUTTON_STYLE_NAME);
        button.setCaption(ButtonStylesProvider.getIconStyle(icon));
        // Without this the markup produced by getIconStyle would be displayed literally.
        button.setCaptionAsHtml(true);

        return button;
    }

    public static Button styledBasicButton(final Icon icon, final String caption) {
        final String newCaption = ButtonStylesProvider.getIconStyle(icon, caption);
        final Button button = new Button(newCaption);
        button.setCaptionAsHtml(true);
        // Unlike basicButton this uses addStyleName, which keeps existing styles; on a new button
        // the result is the same single mpp-button style.
        button.addStyleName(MPP_BUTTON_STYLE_NAME);
        return button;
    }

    public static Button centeredStyledPanelButton(final Icon icon, final String caption) {
        final Button panelButton = styledBasicButton(icon, caption);
        panelButton.addStyleName("centered");
        return panelButton;
    }

    public static Button styledButton(final String caption) {
        final Button button = new Button(caption);
        button.addStyleName(HYPERON_BUTTON_STYLE_NAME);
        return button;
    }

    public static Button styledButton(final Icon icon) {
        final String newCaption = ButtonStylesProvider.getIconStyle(icon);
        final Button button = new Button(newCaption);
        button.addStyleName(HYPERON_BUTTON_STYLE_NAME);
        button.setCaptionAsHtml(true);
        return button;
    }

    public static Button styledButton(final Icon icon, final String caption) {
        final String newCaption = ButtonStylesProvider.getIconStyle(icon, caption);
        final Button button = new Button(newCaption);
        button.setCaptionAsHtml(true);
        // Only this icon-plus-text overload adds complex-right; the text-only and icon-only
        // overloads get just hyperon-button.
        button.addStyleName("complex-right");
        button.addStyleName(HYPERON_BUTTON_STYLE_NAME);
        return button;
    }

    public static Button styledSelectedButton(final String caption) {
        final Button button = new Button(caption);
        // Gets only hyperon-button-selected, not hyperon-button.
        button.addStyleName("hyperon-button-selected");
        return button;
    }

    public static Button resetButton(final String caption) {
        final Button button = new Button(caption);
        button.addStyleName("reset-button");
        return button;
    }

    public static Button linkButton(final String caption) {
        final Button button = linkButton();
        // The caption stays plain text; the Icon overloads are the ones that enable HTML.
        button.setCaption(caption);
        return button;
    }

    public static Button linkButton(final Icon icon) {
        final Button button = linkButton();
        button.setCaption(ButtonStylesProvider.getIconStyle(icon));
        button.setCaptionAsHtml(true);
        return button;
    }

    public static Button linkButton(final Icon icon, final String caption) {
        final Button button = linkButton();
        button.setCaption(ButtonStylesProvider.getIconStyle(icon, caption));
        button.setCaptionAsHtml(true);
        return button;
    }

    public static Button linkButton() {
        final Button createdButton = new Button();
        // Base for every linkButton overload and for removeInTableBtn; it sets no caption and only
        // the link style.
        createdButton.addStyleName("link");
        return createdButton;
    }

    public static JSClipboardButton clipboardButton(final Component componentToCopy, final boolean replaceButtonWithIcon) {
        JSClipboardButton clipboardButton;
        // Icon mode gives no caption text and the clipboard style; text mode gives the localized
        // common.clipboard.button.caption text with hyperon-button.
        if (replaceButtonWithIcon) {
            clipboardButton = new JSClipboardButton(componentToCopy);
            clipboardButton.addStyleName("clipboard");
        } else {
            clipboardButton = new JSClipboardButton(componentToCopy, Messages.message("common.clipboard.button.caption"));
            clipboardButton.addStyleName(HYPERON_BUTTON_STYLE_NAME);
        }
        // The notification appears only when the copy reports success; no failure handling is
        // attached here.
        clipboardButton.addSuccessListener(() -> Notification.show(Messages.message("common.clipboard.copy")));
        return clipboardButton;
    }

    public static PopupButton additionalPanelBtn(final String caption) {
        final PopupButton button = new PopupButton(caption);
        button.setStyleName(MPP_BUTTON_STYLE_NAME);
        // A new layout without margin or spacing is created per button, so two popup buttons never
        // share content.
        final VerticalLayout popupLayout = Layouts.verticalLayoutWithoutSpacing();
        button.setContent(popupLayout);
        return button;
    }

    public static PopupButton additionalPanelBtn(final Icon icon) {
        // The HTML caption is passed in as a string, so HTML must be enabled here because
        // additionalPanelBtn(String) leaves captions as plain text.
        final PopupButton button = additionalPanelBtn(ButtonStylesProvider.getIconStyle(icon));
        button.setCaptionAsHtml(true);

        return button;
    }

    public static PopupButton additionalPanelBtn(final Icon icon, final String caption) {
        final PopupButton button = additionalPanelBtn(ButtonStylesProvider.getIconStyle(icon, caption));
        button.setCaptionAsHtml(true);
        return button;
    }

    public static PopupButton additionalPanelStyledButton(final Icon icon, final String caption) {
        // Builds the popup directly instead of through additionalPanelBtn(String), whose
        // setStyleName would give mpp-button; here hyperon-button is set with the same kind of
        // empty vertical layout as content.
        final PopupButton button = new PopupButton(ButtonStylesProvider.getIconStyle(icon, caption));
        button.setStyleName(HYPERON_BUTTON_STYLE_NAME);
        button.setCaptionAsHtml(true);
        final VerticalLayout popupLayout = Layouts.verticalLayoutWithoutSpacing();
        button.setContent(popupLayout);
        return button;
    }

    public static Button removeInTableBtn() {
        // The delete icon HTML goes through the String linkButton overload, so HTML is enabled on
        // the next line; the result matches linkButton(Icon.DELETE) plus remove-active.
        final Button button = linkButton(ButtonStylesProvider.getIconStyle(Icon.DELETE));
        button.setCaptionAsHtml(true);
        button.addStyleName("remove-active");
        return button;
    }

    public static Button noStyleButton(final Icon icon) {
        // No style name is set by this class, unlike the other factories.
        final Button button = new Button();
        button.setCaption(ButtonStylesProvider.getIconStyle(icon));
        button.setCaptionAsHtml(true);
        return button;
    }
}
