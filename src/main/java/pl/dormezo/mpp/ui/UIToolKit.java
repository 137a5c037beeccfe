package pl.dormezo.mpp.ui;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;

/**
 * class for common ui code
 *
 * @deprecated
 */
@Deprecated
public final class UIToolKit {

    /**
     * Also blocks instantiation through reflection.
     */
    private UIToolKit() {
        throw new UnsupportedOperationException();
    }

    /**
     * Repaint UI to display changes added within provided runnable.
     *
     * @param repaintAction action to update UI
     */
    public static void repaint(Runnable repaintAction) {
        // Needs a current UI on this thread, or getCurrent() returns null. The action runs under
        // the session lock, possibly after this call returns.
        UI.getCurrent().access(repaintAction);
    }

    /**
     * Repaint provided UI to display changes added within provided runnable.
     *
     * @param repaintAction action to update UI
     * @param ui            UI to repaint
     */
    public static void repaint(Runnable repaintAction, UI ui) {
        Objects.requireNonNull(ui, "ui must not be null");

        // Replaces this thread's current UI and does not restore the previous one.
        UI.setCurrent(ui);
        repaint(repaintAction);
    }

    /**
     * ButtonBuilder MUST be always released using method #build()
     *
     * @return {@link ButtonBuilder}
     */
    public static ButtonBuilder newButton() {
        return new ButtonBuilder(Buttons.basicButton(""));
    }

    public static class ButtonBuilder implements Serializable {
        private static final long serialVersionUID = 1L;
        private Button instance;

        private ButtonBuilder(Button instance) {
            this.instance = instance;
        }

        public ButtonBuilder withWidth(String width) {
            instance.setWidth(width);
            return this;
        }

        public ButtonBuilder withCaption(String caption) {
            // Null or whitespace-only captions become an empty caption.
            if (StringUtils.isNotBlank(caption)) {
                instance.setCaption(caption);
            } else {
                instance.setCaption("");
            }
            return this;
        }

        public ButtonBuilder withToolTip(String tooltip) {
            if (StringUtils.isNotBlank(tooltip)) {
                instance.setDescription(tooltip);
            } else {
                instance.setDescription("");
            }
            return this;
        }

        public ButtonBuilder withClickListener(Button.ClickListener listener) {
            // A null listener is ignored; each call adds another listener and keeps the earlier
            // ones.
            if (listener != null) {
                instance.addClickListener(listener);
            }
            return this;
        }

        public ButtonBuilder withKeyShortcut(int keyCode, int... modifiers) {
            instance.setClickShortcut(keyCode, modifiers);
            return this;
        }

        public ButtonBuilder withStyleName(String styleName) {
            // Adds to existing styles; blank names are skipped.
            if (StringUtils.isNotBlank(styleName)) {
                instance.addStyleName(styleName);
            }
            return this;
        }

        /**
         * Indicate that at least one of the execution parameters access rights is required to use the operation.
         * If the user does not own the required rights, it disables the button and sets the description for it.
         */
        public ButtonBuilder requireParReadRights() {
            // One parameter read right of any kind is enough.
            boolean enabled = UserRoleChecker.hasAnyParamReadRight();

            instance.setEnabled(enabled);
            setDescriptionIfEnabled(enabled);

            return this;
        }

        /**
         * Indicate that execution PAR_W access rights and hyperonStudioModification are required to use the operation.
         * If the user does not own the required rights, it disables the button and sets the description for it.
         */
        public ButtonBuilder requireParamWriteAndHyperonStudioModificationRights() {
            // Both rights are required; lacking either disables the button.
            boolean enabled = UserRoleChecker.hasRight(SystemRights.PAR_W.name())
                    && UserRoleChecker.hasHyperonStudioModificationRight();

            instance.setEnabled(enabled);
            setDescriptionIfEnabled(enabled);

            return this;
        }

        private void setDescriptionIfEnabled(boolean enabled) {
            if (!enabled) {
                // The tooltip is set only when the rights are missing; an enabled button keeps any
                // tooltip it already had.
                withToolTip(Messages.message("common.systemRightRequired"));
            }
        }

        /**
         * Returns the same instance; later builder calls still change it.
         */
        public Button build() {
            return instance;
        }
    }

    /**
     * ************************************************************
     * Miscellaneous
     * ************************************************************
     */

    /**
     * Create bolded label with given text
     */
    public static Label createSectionLabel(String text) {
        Label label = new Label(text);
        label.setStyleName(CSS.BOLD.getStyle());
        return label;
    }

    public static void showWarning(String title, String msg) {
        Notification.show(title, msg, Notification.Type.WARNING_MESSAGE);
    }

    public static void showError(String title, String msg) {
        Notification.show(title, msg, Notification.Type.ERROR_MESSAGE);
    }

    public static void showInfo(String title, String msg) {
        Notification.show(title, msg, Notification.Type.HUMANIZED_MESSAGE);
    }

    /**
     * @param stringValue      displayed string and full value presented in popup
     * @param popupTitle       title of popup
     * @param maxCharsInColumn number of characters cut from the beginning of stringValue and presented in the cell
     * @return A component that displays a string trimmed to maxCharsInColumn,
     * after clicking on the button, the full string is shown in the popup screen
     */
    public static AbstractComponent createCellWithPopup(String stringValue, String popupTitle, int maxCharsInColumn) {
        HorizontalLayout hl = new HorizontalLayout();
        // Cutting happens before escaping, so maxCharsInColumn counts original characters and no
        // entity is split. Spaces become &nbsp; so the shortened text stays on one line.
        String skrotString = StringEscapeUtils.escapeHtml4(StringUtils.substring(stringValue, 0, maxCharsInColumn)).replaceAll(" ", "&nbsp;");
        Label skrotLabel = new Label(skrotString);
        skrotLabel.setSizeUndefined();
        skrotLabel.setContentMode(ContentMode.HTML);
        hl.addComponent(skrotLabel);
        Button fullValuePopupButton = createFullValuePopupButton(stringValue, popupTitle);
        hl.addComponent(fullValuePopupButton);
        // The button takes all remaining width, so the shortened label keeps its natural size.
        hl.setExpandRatio(fullValuePopupButton, 1.0f);
        return hl;
    }

    private static Button createFullValuePopupButton(final String stringValue, final String levelName) {
        Button ret = GridButtons.createSearchButton();
        ret.addClickListener(event -> createUsersPanel(stringValue, levelName));
        return ret;
    }

    private static void createUsersPanel(final String stringValue, final String levelName) {
        Label usersLabel = new Label(
                "<h3>" + StringEscapeUtils.escapeHtml4(stringValue) + "</h3>");
        usersLabel.setContentMode(ContentMode.HTML);
        Panel infoBodyComponent = Panels.nestedPanel(usersLabel);
        infoBodyComponent.setSizeFull();
        new InfoDialogBox.InfoDialogBoxBuilder().withCaption(levelName).withBody(infoBodyComponent).build().open();
    }

}
