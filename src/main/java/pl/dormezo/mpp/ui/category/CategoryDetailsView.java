/*
 * Shows one tag (category) for viewing or editing: name, description and an access-control
 * checkbox are bound through the Binder to the bean passed in, and save, removal, usage lookups
 * and navigation are delegated to the presenter. setEditable switches between read-only and edit
 * mode by hiding one button set and showing the other, and by locking or unlocking the fields.
 * editedItem holds a copy() of the bean taken at construction and after each successful save, and
 * cancel rebinds a fresh copy of it. Removal asks for confirmation and then refuses, with a
 * notification, while any parameters or functions are linked to the tag.
 */
package pl.dormezo.mpp.ui.category;

import com.google.common.collect.Lists;
import com.vaadin.data.Binder;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.tag.DuplicateTagException;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

@Slf4j
class CategoryDetailsView extends AbstractPanelView {

    private static final long serialVersionUID = 3586170006205978115L;
    private static final int TEXTFIELD_WIDTH = 260;
    private final transient CategoryDetailsPresenter presenter;
    private final Binder<TagDto> binder;
    /**
     * Snapshot of the last constructed or saved state; cancel binds a copy of it, never the
     * snapshot itself, so discarded edits cannot leak into it.
     */
    private TagDto editedItem;
    private boolean editable = false;
    /**
     * Save and cancel: visible only while editable.
     */
    private Set<Button> buttonsEditModeOnly = new HashSet<>();
    /**
     * Edit, remove and the two navigation buttons: visible only in read-only mode.
     */
    private Set<Button> readOnlyModeButtons = new HashSet<>();
    private TextField nameField;
    private TextField descriptionField;
    private CheckBox securityField;

    CategoryDetailsView(final CategoryDetailsPresenter presenter, final Binder<TagDto> binder) {
        // The binder must already hold a bean here; new tags get a generic title, existing ones
        // their name.
        super(binder.getBean().isNewObject() ? Messages.message("parametrization.tags.newTag") : binder.getBean().getName());
        this.presenter = presenter;
        this.binder = binder;
        this.editedItem = binder.getBean().copy();
        // Components must exist before setEditable runs, because it toggles these buttons and
        // fields; new tags open directly in edit mode.
        initComponents();
        setEditable(getBean().isNewObject());
    }

    private void initComponents() {
        createButtons();
        addFormLayout();
    }

    private void addFormLayout() {
        final FormLayout form = new FormLayout();

        nameField = new TextField(Messages.message("common.column.name"));
        nameField.setWidth(TEXTFIELD_WIDTH, Sizeable.Unit.PIXELS);
        binder.forField(nameField).bind("name");
        form.addComponent(nameField);

        descriptionField = new TextField(Messages.message("common.column.description"));
        descriptionField.setWidth(TEXTFIELD_WIDTH, Sizeable.Unit.PIXELS);
        binder.forField(descriptionField).bind("description");
        form.addComponent(descriptionField);

        securityField = new CheckBox(Messages.message("parametrization.tags.tagAccessControl"));
        binder.forField(securityField).bind("accessControl");
        form.addComponent(securityField);

        addComponent(form);
        // The form takes all remaining content space of the panel.
        setContentRatio(form, 1F);

        // Both fields share tab index 1 and save has 2, so tabbing visits the fields before the
        // save button.
        nameField.setTabIndex(1);
        descriptionField.setTabIndex(1);
    }

    private TagDto getBean() {
        return binder.getBean();
    }

    /**
     * The addButton order sets the on-screen order and must precede buildButtons; the edit button
     * joins readOnlyModeButtons inside createEditButton.
     */
    private void createButtons() {
        final Button goToFunctionsButton = createGoToFunctionsButton();
        readOnlyModeButtons.add(goToFunctionsButton);

        final Button goToParametersButton = createGoToParametersButton();
        readOnlyModeButtons.add(goToParametersButton);

        final Button removeButton = createRemoveButton();
        readOnlyModeButtons.add(removeButton);

        final Button editButton = createEditButton();
        final Button cancelButton = createCancelButton();

        buttonsEditModeOnly.add(cancelButton);
        final Button saveButton = createSaveButton();
        addButton(saveButton);
        addButton(editButton);
        addButton(goToFunctionsButton);
        addButton(goToParametersButton);
        addButton(removeButton);
        addButton(cancelButton);
        buttonsEditModeOnly.add(saveButton);
        buildButtons();
    }

    private Button createSaveButton() {
        // Saving needs both the PAR_W right and the studio modification right; the tooltip is only
        // set when the button is usable.
        boolean hasRights = UserRoleChecker.hasRight(SystemRights.PAR_W.name()) && UserRoleChecker.hasHyperonStudioModificationRight();
        final Button saveButton = PanelButtons.createDefaultSaveButton(event -> savedClicked());
        saveButton.setEnabled(hasRights);
        if (hasRights) {
            saveButton.setDescription(Messages.message("parametrization.tags.tooltips.save"));
        }
        saveButton.setTabIndex(2);
        return saveButton;
    }

    private Button createCancelButton() {
        final Button cancelButton = PanelButtons.createDefaultCancelButton(event -> cancelClicked());
        cancelButton.setDescription(Messages.message("common.cancel.tooltip"));
        return cancelButton;
    }

    private void cancelClicked() {
        // Read before removeBean, after which the binder no longer holds this bean.
        final boolean isNewBean = getBean().isNewObject();
        binder.removeBean();
        binder.setBean(editedItem.copy());
        if (isNewBean) {
            presenter.processBack();
        } else {
            setEditable(false);
        }
    }

    private Button createEditButton() {
        final Button editButton = PanelButtons.createDefaultEditButton(event -> setEditable(true));
        // Evaluated once when the view is built, so a tag that becomes used later keeps its state
        // until the view is recreated.
        editButton.setEnabled(isNotUsedAndHasRequiredRights());
        readOnlyModeButtons.add(editButton);
        return editButton;
    }

    private Button createRemoveButton() {
        final Button removeButton = PanelButtons.createRemoveButtonWithShortcut(event -> removeButtonClicked());
        removeButton.setDescription(Messages.message("parametrization.tags.tooltips.delete"));
        removeButton.setEnabled(isNotUsedAndHasRequiredRights());
        return removeButton;
    }

    private Button createGoToFunctionsButton() {
        // The caption is HTML (icon plus shortcut hint), which is why setCaptionAsHtml(true)
        // follows.
        final String goToFunctionsCaption = ButtonStylesProvider.getIconAndShortcutStyle(Icon.ALIAS, Messages.message("parametrization.tags.goToFunctions"), "F");
        // shortcut Alt+F (key code 70, modifier 18)
        final Button goToFunctionsButton = UIToolKit.newButton()
                .withKeyShortcut(70, 18)
                .withCaption(goToFunctionsCaption)
                .withClickListener(event -> presenter.navigateToFunctions(getBean()))
                .withToolTip(Messages.message("parametrization.tags.tooltips.goToFunctions"))
                .requireParReadRights().build();
        goToFunctionsButton.setCaptionAsHtml(true);
        return goToFunctionsButton;
    }

    private Button createGoToParametersButton() {
        final String goToParametersCaption = ButtonStylesProvider.getIconAndShortcutStyle(Icon.ALIAS, Messages.message("parametrization.tags.goToParameters"), "P");
        // shortcut Alt+P (key code 80, modifier 18)
        final Button goToParametersButton = UIToolKit.newButton()
                .withCaption(goToParametersCaption)
                .withKeyShortcut(80, 18)
                .withClickListener(event -> presenter.navigateToParameters(getBean()))
                .withToolTip(Messages.message("parametrization.tags.tooltips.goToParameters"))
                .requireParReadRights()
                .build();
        goToParametersButton.setCaptionAsHtml(true);
        return goToParametersButton;
    }

    private boolean isNotUsedAndHasRequiredRights() {
        // Queries the presenter on every call; it runs once each for the edit and remove buttons.
        return presenter.isNotUsed(getBean().getId()) && UserRoleChecker.hasParamWriteAndGuiEditionRights();
    }

    /**
     * Failed validation only warns and stays in edit mode; a name taken by another tag shows an
     * overwrite error; a DuplicateTagException thrown by the save is reported the same way; any
     * other exception gets a generic error.
     */
    private void savedClicked() {
        try {
            if (!binder.validate().isOk()) {
                final String message = Messages.validationMessage("validationError");
                Notification.show(message, Notification.Type.WARNING_MESSAGE);
                return;
            }
            if (!categoryWithGivenNameExists()) {
                presenter.save(getBean());
                // Refreshing the snapshot before leaving edit mode makes a later cancel restore
                // the saved values, not the pre-save ones.
                editedItem = getBean().copy();
                setEditable(false);
                Notification.show(Messages.message("parametrization.tags.save.success"), Notification.Type.HUMANIZED_MESSAGE);
            } else {
                Notification.show(Messages.message("parametrization.tags.save.overwriteError", nameField.getValue()), Notification.Type.ERROR_MESSAGE);
            }
        } catch (final DuplicateTagException e) {
            log.error("error while saving {}", getBean().getName());
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("parametrization.tags.save.overwriteError", getBean().getName()), Notification.Type.ERROR_MESSAGE);
        } catch (Exception e) {
            log.error("error while saving {}", getBean().getName());
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("parametrization.tags.save.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void removeButtonClicked() {
        // handleConfirmRemove receives the user's answer as a boolean.
        ConfirmDialogBox.openConfirmSmallDialog(
                Messages.message("parametrization.tags.deletePopup.title"),
                Messages.message("parametrization.tags.deletePopup.confirmationMessage", StringEscapeUtils.escapeHtml4(getBean().getName())),
                this::handleConfirmRemove);
    }

    private void handleConfirmRemove(boolean result) {
        try {
            // A declined dialog does nothing; parameters are checked first, so when both kinds of
            // links exist only the parameter list is reported.
            if (result) {
                checkIfCategoryIsUsedByParameters();
                checkIfCategoryIsUsedByFunctions();
                presenter.removeCategory(getBean());
                presenter.processBack();
                Notification.show(Messages.message("parametrization.tags.delete.success"), Notification.Type.HUMANIZED_MESSAGE);
            }
        } catch (CategoryIsUsedException ex) {
            log.error("", ex);
            log.info("user tried to delete used category {}", getBean().getName());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            Notification.show(Messages.message("parametrization.tags.delete.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void checkIfCategoryIsUsedByParameters() throws CategoryIsUsedException {
        // Guava's transform gives a lazy view, so getCode is applied each time the list is read
        // (isEmpty and join); codes A and B are shown as "A, B".
        List<String> usedParameterNames = Lists.transform(presenter.getParametersLinkedTo(getBean().getId()), ParameterDto::getCode);
        if (!usedParameterNames.isEmpty()) {
            Notification.show(Messages.message("common.error"), Messages.message("parametrization.tags.delete.errorUsedByParameters", StringUtils.join(usedParameterNames, ", ")),
                    Notification.Type.ERROR_MESSAGE);
            throw new CategoryIsUsedException();
        }
    }

    private void checkIfCategoryIsUsedByFunctions() throws CategoryIsUsedException {
        List<String> usedFunctionsNames = Lists.transform(presenter.getFunctionsLinkedTo(getBean().getId()), FunctionDto::getCode);
        if (!usedFunctionsNames.isEmpty()) {
            Notification.show(Messages.message("common.error"), Messages.message("parametrization.tags.delete.errorUsedByFunctions", StringUtils.join(usedFunctionsNames, ", ")),
                    Notification.Type.ERROR_MESSAGE);
            throw new CategoryIsUsedException();
        }
    }

    private boolean categoryWithGivenNameExists() {
        final TagDto existing = presenter.getByName(nameField.getValue());
        // The same id means the match is this tag itself, so saving without renaming is allowed;
        // for a new tag any match counts as a conflict unless its id equals the new bean's id.
        return existing != null && !existing.getId().equals(getBean().getId());
    }

    /**
     * Besides visibility, this also sets read-only on the fields and puts the cursor in the name
     * field when entering edit mode.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (final Button b : readOnlyModeButtons) {
            b.setVisible(!editable);
        }
        for (final Button b : buttonsEditModeOnly) {
            b.setVisible(editable);
        }
        setFormEditable();
        if (editable) {
            nameField.focus();
        }
    }

    private void setFormEditable() {
        nameField.setReadOnly(!isEditable());
        descriptionField.setReadOnly(!isEditable());
        securityField.setReadOnly(!isEditable());
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Checked signal that aborts removal after the user has already been notified.
     */
    private class CategoryIsUsedException extends Exception {
        private static final long serialVersionUID = -2095279095548037284L;
    }
}
