package pl.dormezo.hyperon.ui.component.factory;

import static pl.dormezo.mpp.mp.service.security.UserRoleChecker.hasAnyParamWriteRight;
import static pl.dormezo.hyperon.ui.component.factory.Buttons.basicButton;
import static pl.dormezo.hyperon.ui.component.factory.Buttons.centeredStyledPanelButton;
import static pl.dormezo.hyperon.ui.component.factory.Buttons.linkButton;
import static pl.dormezo.hyperon.ui.component.icon.Icon.ALIAS;
import static pl.dormezo.hyperon.ui.component.icon.Icon.BLOCK;
import static pl.dormezo.hyperon.ui.component.icon.Icon.COPY;
import static pl.dormezo.hyperon.ui.component.icon.Icon.DELETE;
import static pl.dormezo.hyperon.ui.component.icon.Icon.EDIT;
import static pl.dormezo.hyperon.ui.component.icon.Icon.EXPORT;
import static pl.dormezo.hyperon.ui.component.icon.Icon.EYE;
import static pl.dormezo.hyperon.ui.component.icon.Icon.HISTORY;
import static pl.dormezo.hyperon.ui.component.icon.Icon.IMPORT;
import static pl.dormezo.hyperon.ui.component.icon.Icon.KEY;
import static pl.dormezo.hyperon.ui.component.icon.Icon.LOCK;
import static pl.dormezo.hyperon.ui.component.icon.Icon.OPEN;
import static pl.dormezo.hyperon.ui.component.icon.Icon.PIN;
import static pl.dormezo.hyperon.ui.component.icon.Icon.PLUS;
import static pl.dormezo.hyperon.ui.component.icon.Icon.REFRESH;
import static pl.dormezo.hyperon.ui.component.icon.Icon.REORDER;
import static pl.dormezo.hyperon.ui.component.icon.Icon.SAVE;
import static pl.dormezo.hyperon.ui.component.icon.Icon.SEARCH;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;

import java.util.Objects;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;

/**
 * Factory for panel buttons.
 */
public final class PanelButtons {

    private static final String MPP_BUTTON_STYLE = "mpp-button";

    /**
     * Static factory only; the constructor throws so that even reflective instantiation fails.
     */
    private PanelButtons() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a cancel button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createDefaultCancelButton(ClickListener listener) {
        // Unlike the other panel buttons, the shortcut is Escape with no modifier, so the label is
        // the literal "Esc" and the simple style variant is used.
        String caption = ButtonStylesProvider.getSimpleIconAndShortcutStyle(REFRESH, message("common.cancel"),
                "Esc");
        // The three-argument overload passes a null keyCode, so KeyCode.ESCAPE becomes the whole
        // shortcut.
        final Button button = createBasicButton(listener, caption, KeyCode.ESCAPE);
        button.addStyleName("cancel-action");
        return button;
    }

    /**
     * Creates an edit button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createDefaultEditButton(ClickListener listener) {
        // Gives Alt+E. The shortcut label and the key code must be kept in step by hand.
        return createDefaultEditButton(listener, "E", KeyCode.E);
    }

    /**
     * Creates an edit button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    private static Button createDefaultEditButton(ClickListener listener, final String shortcut, int keyCode) {
        // The shortcut label is only displayed text and is not derived from keyCode, so both must
        // name the same key.
        var caption = ButtonStylesProvider.getIconAndShortcutStyle(EDIT, message("common.edit"), shortcut);
        Button editBtn = createBasicButton(listener, caption, keyCode, ModifierKey.ALT);
        editBtn.setDescription(message("common.edit"));
        // The write right is checked once, when the button is built. If the user's rights change
        // later, the button keeps its original enabled state.
        editBtn.setEnabled(hasAnyParamWriteRight());
        return editBtn;
    }

    /**
     * Creates a save button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createDefaultSaveButton(ClickListener listener) {
        // Gives Alt+S, the same shortcut as createSimpleSaveButton.
        return createDefaultSaveButton(listener, "S", KeyCode.S);
    }

    /**
     * Creates a simple save component.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createSimpleSaveButton(ClickListener listener, final String caption) {
        // The shortcut is fixed at Alt+S whatever caption the caller passes.
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(SAVE, caption, "S");
        var button = createBasicButton(listener, fullCaption, KeyCode.S, ModifierKey.ALT);
        button.addStyleName("select-action");
        return button;
    }

    /**
     * Creates a save button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param shortcut the label of shortcut.
     * @param keyCode  key code.
     * @return a configured button.
     */
    private static Button createDefaultSaveButton(final ClickListener listener, final String shortcut, final int keyCode) {
        var caption = ButtonStylesProvider.getIconAndShortcutStyle(SAVE, message("common.save"), shortcut);
        Button saveBtn = createBasicButton(listener, caption, keyCode, ModifierKey.ALT);
        saveBtn.addStyleName("select-action");
        return saveBtn;
    }

    /**
     * Creates a change password button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createChangePasswordButton(ClickListener listener, String caption) {
        // Alt+P is also used by the dashboard, publish and go-to-parameters buttons. Keep these
        // out of the same shortcut scope.
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(KEY, caption, "P");
        return createBasicButton(listener, fullCaption, KeyCode.P, ModifierKey.ALT);
    }

    /**
     * Creates a block button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createBlockButton(ClickListener listener, String caption) {
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(BLOCK, caption, "B");
        return createBasicButton(listener, fullCaption, KeyCode.B, ModifierKey.ALT);
    }

    /**
     * Creates an un-block button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createUnBlockButton(ClickListener listener, String caption) {
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(LOCK, caption, "U");
        return createBasicButton(listener, fullCaption, KeyCode.U, ModifierKey.ALT);
    }

    /**
     * Creates a reopen button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createReopenButton(ClickListener listener, String caption) {
        // Alt+R is shared with the refresh and rebase buttons.
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(REFRESH, caption, "R");
        return createBasicButton(listener, fullCaption, KeyCode.R, ModifierKey.ALT);
    }

    /**
     * Creates a clone button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createCloneButton(ClickListener listener, String caption) {
        // Alt+C is shared with the undo changes button.
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(COPY, caption, "C");
        return createBasicButton(listener, fullCaption, KeyCode.C, ModifierKey.ALT);
    }

    /**
     * Creates a open button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  custom caption
     * @return a configured button.
     */
    public static Button createOpenButton(ClickListener listener, String caption) {
        var fullCaption = ButtonStylesProvider.getIconAndShortcutStyle(OPEN, caption, "O");
        return createBasicButton(listener, fullCaption, KeyCode.O, ModifierKey.ALT);
    }

    /**
     * Creates a history button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createHistoryButton(ClickListener listener) {
        String caption = ButtonStylesProvider.getIconAndShortcutStyle(HISTORY, message("common.history"), "H");
        return createBasicButton(listener, caption, KeyCode.H, ModifierKey.ALT);
    }

    /**
     * Creates a duplicate button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createDuplicateButton(ClickListener listener) {
        // Alt+D is shared with the remove-with-shortcut buttons.
        var label = ButtonStylesProvider.getIconAndShortcutStyle(COPY, message("common.duplicate"), "D");
        Button duplicateBtn = createBasicButton(listener, label, KeyCode.D, ModifierKey.ALT);
        // Enabled only if the user has a parameter write right, checked at creation, as for the
        // edit button.
        duplicateBtn.setEnabled(hasAnyParamWriteRight());
        return duplicateBtn;
    }


    /**
     * The null keyCode makes key the shortcut key itself, with no modifier. So
     * createBasicButton(l, c, KeyCode.ESCAPE) reacts to plain Escape.
     */
    private static Button createBasicButton(ClickListener listener, String caption, int key) {
        return createBasicButton(listener, caption, null, key);
    }

    /**
     * Creates a basic button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  the label of button.
     * @param keyCode  key code.
     * @param key      the second key for shortcut, often an alt, ctrl, shift.
     * @return a configured button.
     */
    public static Button createBasicButton(ClickListener listener, String caption, Integer keyCode, int key) {
        // Here keyCode is the main key and key is its modifier. If keyCode is null, key is used
        // alone as the shortcut key.
        return createButton(basicButton(caption), listener, keyCode, key);
    }

    /**
     * Creates a dashboard button.
     *
     * @param tooltip  the value inserted into the button description.
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createDashboardButton(String tooltip, ClickListener listener) {
        final var label = ButtonStylesProvider.getIconAndShortcutStyle(PIN, message("common.link"), "P");
        // The label and the shortcut use "P" and Alt+P.
        Button toDashboardBtn = createBasicButton(listener, label, KeyCode.P, ModifierKey.ALT);
        // The tooltip argument is inserted into the "common.dashboard.add.tooltip" message, not
        // used as the description verbatim.
        toDashboardBtn.setDescription(message("common.dashboard.add.tooltip", tooltip));
        // Clears any icon set on the button, so only the caption is shown.
        toDashboardBtn.setIcon(null);
        return toDashboardBtn;
    }

    /**
     * Creates an export button with shortcuts.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createExportButton(ClickListener listener) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(EXPORT, message("common.export"), "X");
        // The link style with the default ALT modifier gives Alt+X.
        Button newExportButton = createLinkButton(listener, label, KeyCode.X);
        newExportButton.setDescription(message("common.export.toXls.desc"));
        return newExportButton;
    }

    /**
     * Creates an export button without shortcuts.
     *
     * @param caption The caption of button.
     * @return a configured button.
     */
    public static Button createExportButtonWithoutShortcuts(String caption) {
        // No click listener and no shortcut are attached, so the caller must add its own listener.
        Button exportButton = centeredStyledPanelButton(EXPORT, caption);
        // This button does not pass through createButton, so HTML captions are switched on here
        // directly.
        exportButton.setCaptionAsHtml(true);
        exportButton.setDescription(message("common.export.toXls.desc"));

        return exportButton;
    }

    /**
     * Creates an export button.
     *
     * @param caption  The caption of button.
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createExportButton(String caption, ClickListener listener) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(EXPORT, caption, "X");
        return createLinkButton(listener, label, KeyCode.X);
    }

    /**
     * Creates an export button with the basic style.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createExportButtonWithBasicStyle(ClickListener listener) {
        Button button = createExportButton(listener);
        // Adds the shared mpp-button style on top of the link style created by createExportButton.
        button.addStyleName(MPP_BUTTON_STYLE);
        return button;
    }

    /**
     * Creates an export button with the basic style.
     *
     * @param caption  The caption of button.
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createExportButtonWithBasicStyle(String caption, ClickListener listener) {
        Button button = createExportButton(caption, listener);
        button.addStyleName(MPP_BUTTON_STYLE);
        return button;
    }

    /**
     * Creates a import button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createImportButton(ClickListener listener) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(IMPORT, message("common.import"), "I");
        // Alt+I, link style.
        Button newImportButton = createLinkButton(listener, label, KeyCode.I);
        newImportButton.setDescription(message("common.import.fromXls"));
        return newImportButton;
    }

    /**
     * Creates an import button.
     *
     * @param caption  The caption of button.
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createImportButton(String caption, ClickListener listener) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(IMPORT, caption, "I");
        return createLinkButton(listener, label, KeyCode.I);
    }

    /**
     * Creates an import button with the basic style.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createImportButtonWithBasicStyle(ClickListener listener) {
        Button button = createImportButton(listener);
        button.addStyleName(MPP_BUTTON_STYLE);
        return button;
    }

    /**
     * Creates an import button with the basic style.
     *
     * @param caption  The caption of button.
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createImportButtonWithBasicStyle(String caption, ClickListener listener) {
        Button button = createImportButton(caption, listener);
        button.addStyleName(MPP_BUTTON_STYLE);
        return button;
    }

    /**
     * Creates an import button with a shortcut using two modifier keys.
     *
     * @param caption  The caption of button.
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createImportButtonWithTwoModifiersKeys(String caption, ClickListener listener) {
        var label = ButtonStylesProvider.getIconAndTwoModifierKeysShortcutsStyle(IMPORT, caption, "I");
        // ALT is added as the first modifier inside createLinkButtonWithTwoModifiersKeys, and
        // SHIFT is the second, giving Alt+Shift+I.
        final Button button = createLinkButtonWithTwoModifiersKeys(listener, label, KeyCode.I, ModifierKey.SHIFT);
        button.addStyleName(MPP_BUTTON_STYLE);
        return button;
    }

    /**
     * Creates a edit code button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createEditCodeButton(ClickListener listener) {
        // The caption uses the "common.rename" message, and the button has no keyboard shortcut.
        final var buttonLabel = ButtonStylesProvider.getIconStyle(EDIT, message("common.rename"));
        return createLinkButton(listener, buttonLabel);
    }

    /**
     * Create a remove button.
     */
    public static Button createRemoveButton(ClickListener listener) {
        // The link style has no keyboard shortcut.
        final var buttonLabel = ButtonStylesProvider.getIconStyle(DELETE, message("common.remove"));
        return createLinkButton(listener, buttonLabel);
    }

    /**
     * Create a remove button.
     */
    public static Button createRemoveButtonWithShortcut(ClickListener listener) {
        // Alt+D, the same shortcut as the duplicate button.
        final var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(DELETE, message("common.remove"), "D");
        return createBasicButton(listener, buttonLabel, KeyCode.D, ModifierKey.ALT);
    }

    /**
     * Create a remove button.
     */
    public static Button createRemoveButtonWithShortcut(String caption, ClickListener listener) {
        final var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(DELETE, caption, "D");
        return createBasicButton(listener, buttonLabel, KeyCode.D, ModifierKey.ALT);
    }

    /**
     * Create a remove button.
     */
    public static Button createRemoveButtonWithExtraShortcut(int keyCode, String shortcutCaption, String caption, ClickListener listener) {
        // The caller picks the key, but the modifier is always ALT. shortcutCaption is only the
        // label and must name the same key as keyCode.
        final var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(DELETE, caption, shortcutCaption);
        return createBasicButton(listener, buttonLabel, keyCode, ModifierKey.ALT);
    }

    /**
     * Creates a find usages button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createFindUsagesButton(ClickListener listener) {
        var buttonLabel = ButtonStylesProvider.getIconStyle(SEARCH, message("global.search.find.usages.button"));
        final Button button = createLinkButton(listener, buttonLabel);
        button.setDescription(message("global.search.find.usages.button.description"));
        return button;
    }

    /**
     * Creates a find usages button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  The caption of button.
     * @return a configured button.
     */
    public static Button createFindUsagesButton(ClickListener listener, final String caption) {
        final var buttonLabel = ButtonStylesProvider.getIconStyle(SEARCH, caption);
        final Button button = createLinkButton(listener, buttonLabel);
        button.setDescription(message("global.search.find.usages.button.description"));
        return button;
    }

    /**
     * Creates a find usages button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param caption  The caption of button.
     * @return a configured button.
     */
    public static Button createFindUsagesButtonWithShortcut(ClickListener listener, final String caption) {
        // Alt+F is also used by the go-to-functions button.
        final var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(SEARCH, caption, "F");
        final Button button = createLinkButton(listener, buttonLabel, KeyCode.F);
        button.setDescription(message("global.search.find.usages.button.description"));
        return button;
    }

    /**
     * Creates a add button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createBasicAddButton(ClickListener listener) {
        var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(PLUS, message("common.add"), "A");
        return createBasicButton(listener, buttonLabel, KeyCode.A, ModifierKey.ALT);
    }

    /**
     * Creates a add button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @param shortcut the label of shortcut.
     * @param keyCode  key code.
     * @return a configured button.
     */
    public static Button createLinkAddButton(ClickListener listener, final String shortcut, final int keyCode) {
        // The modifier is always ALT. The shortcut label and keyCode are supplied separately and
        // must match.
        var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(PLUS, message("common.add"), shortcut);
        return createLinkButton(listener, buttonLabel, keyCode);
    }

    /**
     * Creates a add button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createAddButton(ClickListener listener, String caption) {
        // Alt+A, the same as createBasicAddButton, with a caller-supplied caption.
        var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(PLUS, caption, "A");
        return createBasicButton(listener, buttonLabel, KeyCode.A, ModifierKey.ALT);
    }

    /**
     * Creates a refresh button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createBasicRefreshButton(ClickListener listener) {
        var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(REFRESH, message("common.refresh"), "R");
        return createBasicButton(listener, buttonLabel, KeyCode.R, ModifierKey.ALT);
    }

    /**
     * Creates a refresh button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createLinkRefreshButton(ClickListener listener) {
        var buttonLabel = ButtonStylesProvider.getIconAndShortcutStyle(REFRESH, message("common.refresh"), "R");
        return createLinkButton(listener, buttonLabel, KeyCode.R);
    }

    public static Button createLinkReorderButton(ClickListener listener) {
        // Built outside createButton, so it has no keyboard shortcut and no HTML-caption flag.
        Button reorderButton = centeredStyledPanelButton(REORDER, message("treeMenu.product.domain.attribute.reorder"));
        reorderButton.addClickListener(listener);
        return reorderButton;
    }

    /**
     * Creates a publish button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createPublishButton(ClickListener listener) {
        // The import icon is reused here. Alt+P is shared with the password, dashboard and
        // go-to-parameters buttons.
        var label = ButtonStylesProvider.getIconAndShortcutStyle(IMPORT, message("workSession.publish"), "P");
        Button button = PanelButtons.createBasicButton(listener, label, KeyCode.P, ModifierKey.ALT);
        button.addStyleName("select-action");
        button.addStyleName("align-center");
        return button;
    }

    /**
     * Creates a undo changes button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createUndoChangesButton(ClickListener listener) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(REFRESH, message("workSession.undoAllChanges"), "C");
        // Alt+C is shared with the clone button.
        Button button = PanelButtons.createBasicButton(listener, label, KeyCode.C, ModifierKey.ALT);
        button.addStyleName("cancel-action");
        return button;
    }

    /**
     * Creates a rebase button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createRebaseButton(ClickListener listener) {
        // Alt+R is shared with the reopen and refresh buttons.
        var label = ButtonStylesProvider.getIconAndShortcutStyle(EYE, message("workSession.rebase"), "R");
        return PanelButtons.createBasicButton(listener, label, KeyCode.R, ModifierKey.ALT);
    }


    /**
     * Creates a go to functions button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createGoToFunctionsButton(ClickListener listener, boolean enabled, String description) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(ALIAS, message("parametrization.tags.goToFunctions"), "F");
        Button button = PanelButtons.createBasicButton(listener, label, KeyCode.F, ModifierKey.ALT);
        button.setDescription(descriptionIfEnabled(enabled, description));
        return button;
    }

    /**
     * Creates a go to parameters button.
     *
     * @param listener Listener invoked when a button is clicked.
     * @return a configured button.
     */
    public static Button createGoToParametersButton(ClickListener listener, boolean enabled, String description) {
        var label = ButtonStylesProvider.getIconAndShortcutStyle(ALIAS, message("parametrization.tags.goToParameters"), "P");
        Button button = PanelButtons.createBasicButton(listener, label, KeyCode.P, ModifierKey.ALT);
        button.setDescription(descriptionIfEnabled(enabled, description));
        return button;
    }

    /**
     * The modifier is always ALT. A null keyCode makes ALT itself the whole shortcut.
     */
    public static Button createLinkButton(final ClickListener listener, final String caption, Integer keyCode) {
        return createLinkButton(listener, caption, keyCode, ModifierKey.ALT);
    }

    /**
     * key2 is added as a second modifier after ALT, for example ALT+SHIFT.
     */
    private static Button createLinkButtonWithTwoModifiersKeys(final ClickListener listener, final String caption, Integer keyCode, int key2) {
        return createLinkButton(listener, caption, keyCode, ModifierKey.ALT, key2);
    }


    private static Button createLinkButton(final ClickListener listener, final String caption, Integer keyCode, int key) {
        return createButton(linkButton(caption), listener, keyCode, key);
    }

    private static Button createLinkButton(final ClickListener listener, final String caption, Integer keyCode, int key, int key2) {
        return createButton(linkButton(caption), listener, keyCode, key, key2);
    }

    /**
     * A null keyCode means key is the shortcut key itself, with no modifiers. Otherwise keyCode is
     * the key and key is its single modifier.
     */
    private static Button createButton(final Button button, final ClickListener listener, Integer keyCode, int key) {
        if (Objects.isNull(keyCode)) {
            button.setClickShortcut(key);
        } else {
            button.setClickShortcut(keyCode, key);
        }

        return createButton(button, listener);
    }

    /**
     * A null keyCode makes key the shortcut key with key2 as its modifier. Otherwise keyCode is
     * pressed with both modifiers.
     */
    private static Button createButton(final Button button, final ClickListener listener, Integer keyCode, int key, int key2) {
        if (Objects.isNull(keyCode)) {
            button.setClickShortcut(key, key2);
        } else {
            button.setClickShortcut(keyCode, key, key2);
        }

        return createButton(button, listener);
    }

    /**
     * Create a new button.
     *
     * @param listener Click handler
     */
    private static Button createLinkButton(final ClickListener listener, final String caption) {
        // No keyboard shortcut is registered.
        return createButton(linkButton(caption), listener);
    }

    private static Button createButton(final Button button, final ClickListener listener) {
        // Every factory path ends here, so all captions are rendered as HTML. Caller-supplied
        // captions are therefore interpreted as markup, not shown as plain text.
        button.setCaptionAsHtml(true);
        // The listener is added, not substituted, so the caller can attach further listeners
        // later.
        button.addClickListener(listener);
        return button;
    }

    private static String descriptionIfEnabled(boolean enabled, String description) {
        return enabled ? description : message("common.systemRightRequired");
    }
}
