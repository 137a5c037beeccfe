/*
 * Builds the tags list panel: a button bar with add, export and import buttons above a grid of
 * tags, where each action is handed to the presenter. The constructor stores the presenter before
 * calling initComponents, because the grid receives it when it is created. Add and import share
 * one rights check, the PAR_W right together with the studio modification right, while export
 * needs only some parameter read right. refresh forwards to the grid, which exists once
 * construction has finished.
 */
package pl.dormezo.mpp.ui.tag;

import com.vaadin.ui.Button;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

class TagListView extends AbstractPanelView {

    private static final long serialVersionUID = -9062364212405836176L;

    private final transient TagListPresenter presenter;
    private TagListGrid tagsGrid;

    TagListView(final TagListPresenter presenter) {
        super(Messages.message("treeMenu.model.tags"));
        this.presenter = presenter;
        initComponents();
    }

    private void initComponents() {
        createButtons();

        tagsGrid = new TagListGrid(presenter);
        addComponent(tagsGrid.getGridComponent());
    }

    private void createButtons() {
        // The rights are checked once when the view is built, and the result is shared by the add
        // and import buttons.
        boolean hasRequiredRights = containsRequiredRights();

        createAddButton(hasRequiredRights);
        createExportButton();
        createImportButton(hasRequiredRights);
        // buildButtons runs only after all three buttons have been registered through addButton,
        // in add, export, import order.
        buildButtons();
    }

    private boolean containsRequiredRights() {
        // Both rights must hold; the user needs write access to parameters and also the studio
        // modification right.
        return UserRoleChecker.hasRight(SystemRights.PAR_W.name())
                && UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private void createAddButton(boolean hasRequiredRights) {
        Button addButton = PanelButtons.createBasicAddButton(e -> presenter.addNewTag());

        // Each button starts disabled and gets its tooltip and enabled state only when the rights
        // allow, so a user without rights sees a disabled button with no description.
        addButton.setEnabled(false);

        if (hasRequiredRights) {
            addButton.setDescription(Messages.message("parametrization.tags.tooltips.new"));
            addButton.setEnabled(true);
        }

        addButton(addButton);
    }

    private void createExportButton() {
        Button exportButton = PanelButtons.createExportButtonWithBasicStyle(e -> presenter.exportTags());

        exportButton.setEnabled(false);

        // Export is gated by a read right, not by the write check used for add and import.
        if (UserRoleChecker.hasAnyParamReadRight()) {
            exportButton.setDescription(Messages.message("parametrization.tags.tooltips.export"));
            exportButton.setEnabled(true);
        }

        addButton(exportButton);
    }

    private void createImportButton(boolean hasRequiredRights) {
        Button importButton = PanelButtons.createImportButtonWithBasicStyle(e -> presenter.importTags());

        importButton.setEnabled(false);

        if (hasRequiredRights) {
            importButton.setDescription(Messages.message("parametrization.tags.tooltips.import"));
            importButton.setEnabled(true);
        }

        addButton(importButton);
    }

    public void refresh() {
        tagsGrid.refresh();
    }
}
