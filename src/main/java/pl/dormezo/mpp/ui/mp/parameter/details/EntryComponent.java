/*
 * Shows a parameter's entries grid as a collapsible section with its own toolbar. The header
 * buttons toggle entry editing, freeze the level columns, and export or import CSV. A new-row
 * button sits in the body under the grid. refresh sets which buttons are visible from the view's
 * archived, slave and editing state and then rebuilds the grid. The filter methods always go to
 * the grid currently shown.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.parameter.filter.json.LevelInfo;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;
import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AccordionSection;

class EntryComponent extends AccordionSection {

    private static final long serialVersionUID = 5636438751632551137L;
    private static final String LOCK_COLUMNS_MSG = "parametrization.parameters.entry.freeze.in.columns.button";
    private static final String UNLOCK_COLUMNS_MSG = "parametrization.parameters.entry.unfreeze.in.columns.button";
    private static final String START_EDIT_MSG = "parametrization.parameters.entries.startEditing";
    private static final String STOP_EDIT_MSG = "parametrization.parameters.entries.stopEditing";

    private ParameterDetailsView view;
    /**
     * Replaced with a new grid on every reloadEntries; click handlers read this field at click
     * time, so they act on the grid currently displayed.
     */
    private ParameterEntriesGrid entriesGrid;
    private VerticalLayout rootLayout;
    private Button editButton;

    private Button importCSVButton;
    private Button newRowButton;

    /**
     * The body doubles as rootLayout; the grid is created here but only added to the body by
     * reloadEntries, so refresh or reloadEntries must run before entries appear.
     */
    EntryComponent(ParameterDetailsView view, VerticalLayout body, String caption) {
        super(body, caption, true);
        this.view = view;
        rootLayout = body;
        entriesGrid = new ParameterEntriesGrid(view);
        setSizeFull();
        addButtons();
    }

    private void addButtons() {
        editButton = createEditButton();
        addSectionButton(editButton);

        final Button freezeInColumnsButton = createFreezeButton();
        addSectionButton(freezeInColumnsButton);

        final Button exportCSVButton = createCSVExportButton();
        addSectionButton(exportCSVButton);

        importCSVButton = createCSVImportButton();
        addSectionButton(importCSVButton);

        newRowButton = createAddButton();
        // Placed in the body rather than the section header, which is why reloadEntries has to add
        // it again after clearing the body.
        rootLayout.addComponent(newRowButton);
    }

    private Button createCSVExportButton() {
        Button newExportButton = CommonButtons.createExportBtn(event -> view.exportParameterToCSV());
        // The caption only displays a shortcut letter; the key that actually triggers the button
        // is whatever setClickShortcut registers.
        newExportButton.setClickShortcut(81, ModifierKey.ALT);
        newExportButton.setCaption(ButtonStylesProvider.getIconAndShortcutStyle(Icon.EXPORT, newExportButton.getCaption(), "Q"));
        newExportButton.setDescription(Messages.message("parametrization.parameters.csv.export"));
        newExportButton.setCaptionAsHtml(true);
        return newExportButton;
    }

    private Button createCSVImportButton() {
        Button importBtn = CommonButtons.createImportBtn(
                event -> view.importParameterFromCSV());
        importBtn.setDescription(Messages.message("parametrization.parameters.csv.import"));
        importBtn.setClickShortcut(89, ModifierKey.ALT);
        importBtn.setCaption(ButtonStylesProvider.getIconAndShortcutStyle(Icon.IMPORT, importBtn.getCaption(), "Y"));
        importBtn.setCaptionAsHtml(true);
        // Enabled by user role; whether it is visible is decided separately in refresh.
        importBtn.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return importBtn;

    }

    private Button createFreezeButton() {
        Button freezeButton = Buttons.basicButton(getLockButtonCaption(Messages.message(LOCK_COLUMNS_MSG)));
        freezeButton.addClickListener(event -> handleLockBtnClick(event.getButton()));
        freezeButton.setCaptionAsHtml(true);
        // Enabled from the view's write access, unlike the edit, import and new-row buttons, which
        // use the role check.
        freezeButton.setEnabled(view.hasWriteAccess());
        freezeButton.setClickShortcut(76, ModifierKey.ALT);
        return freezeButton;
    }

    private String getLockButtonCaption(String caption) {
        return ButtonStylesProvider.getIconAndShortcutStyle(Icon.LOCK, caption, "L");
    }

    private void handleLockBtnClick(Button freezeButton) {
        Grid<EntryListingDto> gridComponent = entriesGrid.getGridComponent();
        // Toggles between no frozen columns and the input level columns plus one; for example, a
        // parameter with 3 input levels freezes the first 4 columns, and the caption switches to
        // the unfreeze text.
        if (gridComponent.getFrozenColumnCount() > 0) {
            gridComponent.setFrozenColumnCount(0);
            freezeButton.setCaption(getLockButtonCaption(Messages.message(LOCK_COLUMNS_MSG)));
        } else {
            gridComponent.setFrozenColumnCount(view.getParameter().getInputLevelCount() + 1);
            freezeButton.setCaption(getLockButtonCaption(Messages.message(UNLOCK_COLUMNS_MSG)));
        }
    }

    private Button createEditButton() {
        // Starts without its real caption; setInDefaultMode later sets the start or stop editing
        // text.
        Button newEditButton = new Button();
        newEditButton.addClickListener(this::startEditAndUpdateCurrentBtn);
        newEditButton.setCaptionAsHtml(true);
        newEditButton.setCaption(getEditCaption(newEditButton.getCaption(), "M"));
        newEditButton.setClickShortcut(77, ModifierKey.ALT);
        newEditButton.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return newEditButton;
    }

    /**
     * startEditing toggles the edit state first, so the check below sees the new state: while
     * editing, the button is highlighted and uses the stop shortcut, otherwise the start shortcut.
     * The caption is not changed here.
     */
    private void startEditAndUpdateCurrentBtn(Button.ClickEvent event) {
        Button currentBtn = event.getButton();
        startEditing();
        if (view.areEntriesEdited()) {
            currentBtn.addStyleName("select-action");
            currentBtn.setClickShortcut(83, ModifierKey.ALT);
        } else {
            currentBtn.removeStyleName("select-action");
            currentBtn.setClickShortcut(77, ModifierKey.ALT);
        }
    }

    private String getEditCaption(String caption, String shortcut) {
        return ButtonStylesProvider.getIconAndShortcutStyle(Icon.EDIT, caption, shortcut);
    }

    private void startEditing() {
        // The flag is switched before the access check, so it flips whether or not editing
        // actually starts.
        view.switchEntriesEdited();
        if (view.hasWriteAccess()) {
            view.startEditingEntries();
        } else {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
        }
    }

    private Button createAddButton() {
        Button addEntry = CommonButtons.createAddButton(Messages.message("parametrization.parameters.entries.newRow"),
                event -> {
            // addRow returns a value identifying the new row, which the grid uses to select that
            // row straight away.
            int newEntry = view.addRow();
            entriesGrid.selectNewRow(newEntry);
        });
        addEntry.setEnabled(UserRoleChecker.hasHyperonStudioModificationRight());
        return addEntry;
    }

    void refresh() {
        // Archived parameters hide editing, new rows and import regardless of editing state;
        // export and freeze stay visible.
        if (view.isArchivedParameter()) {
            setInArchivedMode();
        } else {
            setInDefaultMode();
        }
        reloadEntries();
    }

    private void setInArchivedMode() {
        editButton.setVisible(false);
        newRowButton.setVisible(false);
        importCSVButton.setVisible(false);
    }

    private void setInDefaultMode() {
        // Slave parameters never show edit or import; otherwise both show only while the view is
        // not in edit mode. The new-row button appears only while entries are being edited.
        if (view.isSlaveParameter()) {
            editButton.setVisible(false);
            importCSVButton.setVisible(false);
        } else {
            editButton.setVisible(!view.isEdited());
            importCSVButton.setVisible(!view.isEdited());
        }
        newRowButton.setVisible(view.areEntriesEdited());
        editButton.setCaption(setDefaultEditMsg());
    }

    /**
     * Despite its name, this returns a caption: the stop text while entries are edited, otherwise
     * the start text.
     */
    private String setDefaultEditMsg() {
        if (view.areEntriesEdited()) {
            return getEditCaption(Messages.message(STOP_EDIT_MSG), "S");
        }
        return getEditCaption(Messages.message(START_EDIT_MSG), "M");
    }

    void reloadEntries() {
        // Rebuilds from scratch: a fresh grid is added first and the new-row button after it,
        // which keeps the button below the grid.
        rootLayout.removeAllComponents();
        entriesGrid = new ParameterEntriesGrid(view);
        rootLayout.addComponent(entriesGrid.getGridComponent());
        rootLayout.addComponent(newRowButton);
    }

    boolean hasNoActiveFilters() {
        return entriesGrid.hasNoActiveFilters();
    }

    List<LevelValue> getLevelFilters() {
        // Turns the grid's map of level filters into a list, wrapping each key in a unique
        // LevelInfo and taking the value's getValue; the list order follows the map's iteration
        // order.
        return entriesGrid.getLevelFilters().entrySet().stream()
                .map(entry -> new LevelValue(LevelInfo.createUniqueLevelInfo(entry.getKey()), entry.getValue().getValue()))
                .collect(Collectors.toList());
    }

    void updateFilters(Collection<LevelValue> filters) {
        entriesGrid.updateFilters(filters);
    }
}
