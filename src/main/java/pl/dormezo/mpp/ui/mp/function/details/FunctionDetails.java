/*
 * Read-only details view for one function, built on AbstractFunctionView from the presenter and
 * the bound FunctionDto. setMode enables or disables the panel buttons from the presenter's
 * archive flag and the user's edit rights. addAdditionalActionButtons fills the popup menu with
 * code change, export, optional archive publish, find usages and remove entries. Every action is
 * handed to the presenter or to a dialog: editing, confirmed removal, find usages, fetching an
 * archived version and export through a progress window.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.function.export.FunctionExporterProgressWindow;

/**
 * Function details view
 *
 */
class FunctionDetails extends AbstractFunctionView {

    private static final Logger log = LoggerFactory.getLogger(FunctionDetails.class);

    private static final long serialVersionUID = 6991927175619094544L;

    /**
     * Assigned only in addSpecificButtons; setMode dereferences it, so it relies on
     * addSpecificButtons having run first, otherwise a NullPointerException follows.
     */
    private Button editBtn;

    FunctionDetails(final FunctionDetailsPresenter presenter, final FunctionDto f,
                    final FunctionNameInputValidator functionNameInputValidator) {
        super(presenter, f, functionNameInputValidator);
    }

    @Override
    void setMode() {
        // In archive mode, history stays usable while dashboard, edit and clone are switched off;
        // unlike the other branch, the additional-action button is left in whatever state it
        // already had.
        if (presenter.isArchive()) {
            getDashboardButton().setEnabled(false);
            getHistoryButton().setEnabled(true);
            editBtn.setEnabled(false);
            getCloneBtn().setEnabled(false);
        } else {
            getDashboardButton().setEnabled(true);
            getHistoryButton().setEnabled(true);
            // Edit and clone need both category write access and the modification role, as
            // combined in hasRightsToEdit.
            editBtn.setEnabled(hasRightsToEdit());
            getCloneBtn().setEnabled(hasRightsToEdit());
            getAdditionalActionBtn().setEnabled(true);
        }
    }

    @Override
    boolean isEditable() {
        // Always false here, while FunctionEdit returns true.
        return false;
    }

    @Override
    protected void addAdditionalActionButtons() {

        // The cast assumes the popup content is a VerticalLayout; anything else throws
        // ClassCastException.
        final VerticalLayout popupLayout = (VerticalLayout) getAdditionalActionBtn().getContent();
        popupLayout.addComponent(changeCodeButton());
        popupLayout.addComponent(exportButton());
        // The publish-from-archive entry exists only in archive mode and sits between export and
        // find usages.
        if (presenter.isArchive()) {
            popupLayout.addComponent(archivePublishButton());
        }
        popupLayout.addComponent(findUsagesButton());
        popupLayout.addComponent(removeButton());
    }

    private Button changeCodeButton() {
        Button button = PanelButtons.createEditCodeButton(event ->
                newFunctionCodeEditorDialogBox(functionNameInputValidator).open()
        );
        button.setEnabled(isNotArchiveAndHasRightsToEdit());
        return button;
    }

    private Button archivePublishButton() {
        Button button = Buttons.linkButton(Icon.REFRESH, Messages.message("parametrization.functions.archive.publish"));
        // Hands the currently shown, archived function to the presenter's fetchFromHistory.
        button.addClickListener(event -> presenter.fetchFromHistory(getBoundedFunction()));
        return button;
    }

    private Button removeButton() {
        final Button removeBtn = PanelButtons.createRemoveButton(createRemoveButtonClickListener());
        removeBtn.setEnabled(isNotArchiveAndHasRightsToEdit());
        return removeBtn;
    }

    private Button.ClickListener createRemoveButtonClickListener() {
        // presenter.remove runs only when the user confirms; cancelling the dialog does nothing.
        return event -> ConfirmDialogBox
                .openConfirmSmallDialog(Messages.message("common.deletePopup.title"),
                        Messages.message("parametrization.functions.deletePopup.confirmationSingle"),
                        result -> {
                            if (result) {
                                presenter.remove(getBoundedFunction());
                            }
                        });
    }

    private boolean isNotArchiveAndHasRightsToEdit() {
        return !presenter.isArchive() && hasRightsToEdit();
    }

    private boolean hasRightsToEdit() {
        // Both checks must pass: write access to every category set on the function as judged by
        // the presenter, and the global modification role.
        return presenter.isWriteAccess(getBoundedFunction().getCategories()) &&
                UserRoleChecker.hasHyperonStudioModificationRight();
    }

    private Button findUsagesButton() {
        return PanelButtons.createFindUsagesButton(event -> presenter.findUsages());
    }

    private Button exportButton() {
        Button button = Buttons.linkButton(Icon.EXPORT, Messages.message("common.export.toXls"));
        button.setCaptionAsHtml(true);
        button.addClickListener(event -> exportClicked());
        return button;
    }

    private void exportClicked() {
        // The exporter takes a list of ids, so a one-element list with the bound function's id is
        // built.
        List<Integer> ids = new ArrayList<>();
        ids.add(getBoundedFunction().getId());
        FunctionExporterProgressWindow progressBar = new FunctionExporterProgressWindow(ids, presenter, presenter.getCurrentProfileCode());
        try {
            progressBar.start();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"),
                    Messages.message("parametrization.functions.export.error"),
                    Notification.Type.ERROR_MESSAGE);
        }

    }

    @Override
    protected void addSpecificButtons() {
        editBtn = editButton();
        addButton(editBtn);
    }

    @Override
    public void regionButtonClicked() {
        // The region action is not supported in the read-only view; calling it throws.
        throw new UnsupportedOperationException();
    }

    private Button editButton() {
        return PanelButtons.createDefaultEditButton(event -> editAction());
    }

    private void editAction() {
        //magic to maintain tester's value
        presenter.setTesterValue(testerComponent.getTesterValue());

        presenter.editFunction(getBoundedFunction());
    }


}
