/*
 * Hosts the config params grid in a panel with refresh, edit, add, save and cancel buttons, and
 * keeps their visibility in line with the grid's read-only or edit mode. Rows come from the
 * presenter and pass through GridMapper into grid DTOs, and on save they are mapped back to model
 * DTOs. A mode switch goes through updateMode, which resets the change flag and tells the grid to
 * rebuild; the grid then calls changeMode here to update the buttons. Without the write right,
 * save, add and edit are disabled and labelled with the missing right, and switchToEditable
 * refuses to run.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

/**
 * Main view allows to manage config params
 *
 */
class ConfigParamsListView extends AbstractPanelView {

    private static final long serialVersionUID = -3673589082948794595L;
    private static final String COMMON_SYSTEM_RIGHT_REQUIRED_KEY = "common.systemRightRequired";

    private final transient ConfigParamsPresenter presenter;

    private final transient GridMapper gridMapper = new GridMapperImpl();
    private ConfigParamsGrid grid;
    private final VerticalLayout rootLayout = new VerticalLayout();
    private Button refreshButton;
    private Button saveButton;
    private Button addButton;
    private Button editButton;
    private Button cancelButton;

    private boolean changesWereAlreadyMade;
    private boolean readOnly;

    ConfigParamsListView(ConfigParamsPresenter presenter) {
        super(Messages.message("treeMenu.settings.config-params"));

        this.presenter = presenter;
        // The grid loads its rows through getAllConfigParams while it is being constructed, so
        // presenter must already be assigned at this point.
        this.grid = new ConfigParamsGrid(this);
        initView();
    }

    private void initView() {
        this.setSizeFull();

        this.rootLayout.setMargin(true);
        this.rootLayout.setSizeFull();
        this.rootLayout.addComponent(grid);
        this.rootLayout.setExpandRatio(this.grid, 100);

        this.addComponent(rootLayout);

        createButtons();
        // Sets the starting state: a read-only grid with no reload, and button visibility
        // corrected after createButtons.
        switchToReadOnly();
    }

    private void createButtons() {
        refreshButton = PanelButtons.createBasicRefreshButton(event -> this.grid.reloadParams());

        saveButton = PanelButtons.createDefaultSaveButton(event -> this.grid.save());

        addButton = PanelButtons.createBasicAddButton(event -> this.grid.addNewParam());
        addButton.setDescription(Messages.message("common.new"));

        editButton = PanelButtons.createDefaultEditButton(event -> switchToEditable());
        cancelButton = PanelButtons.createDefaultCancelButton(event -> checkChangesAndSwitchToReadOnly());
        cancelButton.setDescription(Messages.message("common.cancel.tooltip"));

        // Without the write right, the edit buttons stay on screen but are disabled, with captions
        // naming the missing right.
        if (!UserRoleChecker.hasRight(SystemRights.CONF_PARAMS_W)) {
            disableEditionButtons();
        }

        addButton(refreshButton);
        addButton(editButton);
        addButton(addButton);
        addButton(saveButton);
        addButton(cancelButton);

        buildButtons();

        // readOnly still has its default false value here, so switchToReadOnly in initView sets
        // the final visibility afterwards.
        switchButtons();
    }

    private void disableEditionButtons() {
        saveButton.setEnabled(false);
        saveButton.setCaption(Messages.message(COMMON_SYSTEM_RIGHT_REQUIRED_KEY, SystemRights.CONF_PARAMS_W));

        addButton.setEnabled(false);
        addButton.setCaption(Messages.message(COMMON_SYSTEM_RIGHT_REQUIRED_KEY, SystemRights.CONF_PARAMS_W));

        editButton.setEnabled(false);
        editButton.setCaption(Messages.message(COMMON_SYSTEM_RIGHT_REQUIRED_KEY, SystemRights.CONF_PARAMS_W));
    }

    private void checkChangesAndSwitchToReadOnly() {
        // Asks for confirmation only when the flag is set; in both branches, leaving edit mode
        // reloads the rows from the presenter and discards edits.
        if (changesWereAlreadyMade) {
            ConfirmDialogBox.openConfirmSmallDialog(Messages.message("common.confirm"),
                    Messages.message("common.cancelConfirmation"),
                    result -> {
                        if (result) {
                            switchToReadOnly(true);
                        }
                    });
        } else {
            switchToReadOnly(true);
        }
    }

    private void switchButtons() {
        // Read-only mode shows refresh and edit; edit mode shows add, save and cancel instead.
        this.refreshButton.setVisible(readOnly);
        this.editButton.setVisible(readOnly);
        this.addButton.setVisible(!readOnly);
        this.saveButton.setVisible(!readOnly);
        this.cancelButton.setVisible(!readOnly);
    }

    private void switchToReadOnly(boolean reloadData) {
        this.readOnly = true;
        updateMode(reloadData);
    }

    private void switchToReadOnly() {
        switchToReadOnly(false);
    }

    private void switchToEditable() {
        // Guards entry to edit mode even though the edit button is already disabled without the
        // right.
        if (!presenter.isEditingAllowed()) {
            throw new IllegalStateException("system right " + SystemRights.CONF_PARAMS_W + " required for editing");
        }

        this.readOnly = false;
        updateMode(false);
        saveButton.setEnabled(true);
        grid.changeMode(false, false);
    }

    private void updateMode(boolean reloadData) {
        // Every mode switch starts with no recorded changes.
        changesWereAlreadyMade = false;
        this.grid.changeMode(readOnly, reloadData);
        switchButtons();
    }

    /**
     * The grid calls this after it rebuilds, so it only updates the flag and the buttons; calling
     * the grid from here would make the two recurse.
     */
    public void changeMode(boolean readOnly) {
        this.readOnly = readOnly;
        switchButtons();
    }

    List<ConfigParamsGridDto> getAllConfigParams() {
        // Sorting uses the natural order of the area, so every area must be non-null.
        return this.presenter.getAllConfigParams().stream()
                .sorted(Comparator.comparing(ConfigParamsDto::getArea))
                .map(this.gridMapper::toGridDto).collect(Collectors.toList());
    }

    /**
     * Converts grid rows back to model DTOs in the same order and hands them to the presenter.
     */
    void save(List<ConfigParamsGridDto> configParams) {
        List<ConfigParamsDto> params = configParams.stream()
                .map(this.gridMapper::toModelDto)
                .collect(Collectors.toList());

        presenter.save(params);
    }
}
