/*
 * Shows and edits one tag in a panel with a bound form for name, description and the
 * access-control flag. A Binder holds the live bean, and `editedItem` keeps a copy of the last
 * saved state so Cancel can restore it. `setEditable` switches between two button sets and the
 * form's read-only state. Save checks validation and name uniqueness through the presenter. Remove
 * asks for confirmation and then runs three usage checks in order, deleting only if all pass.
 */
package pl.dormezo.mpp.ui.tag;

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

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.tag.DuplicateTagException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

/**
 * The constructor needs a Binder that already holds a bean, since it reads that bean for the title
 * and the snapshot.
 */
@Slf4j
class TagDetailsView extends AbstractPanelView {
	private static final long serialVersionUID = 3586170006205978115L;

	private static final int TEXTFIELD_WIDTH = 260;

	private static final String COMMON_ERROR_MESSAGE = "common.error";

	private final transient TagDetailsPresenter presenter;
	/**
	 * Holds the live bean that the form edits; `getBean()` reads through it.
	 */
	private final Binder<TagDto> binder;
	/**
	 * Copy of the bean as last loaded or saved. Cancel restores a fresh copy of it, so later edits
	 * never change the snapshot itself.
	 */
	private TagDto editedItem;

	private TextField nameField;
	private TextField descriptionField;
	private CheckBox securityField;

	private boolean editable = false;
	/**
	 * Buttons shown only in edit mode: cancel and save.
	 */
	private Set<Button> buttonsEditModeOnly = new HashSet<>();
	/**
	 * Buttons shown only in read-only mode: go-to functions, go-to parameters, remove and edit
	 * (edit is added inside `createEditButton`).
	 */
	private Set<Button> readOnlyModeButtons = new HashSet<>();


	TagDetailsView(TagDetailsPresenter presenter, Binder<TagDto> binder) {
		super(binder.getBean().isNewObject() ? Messages.message("parametrization.tags.newTag") :
				binder.getBean().getName());
		this.presenter = presenter;
		this.binder = binder;
		this.editedItem = binder.getBean().copy();
		initComponents();
		// Runs after `initComponents` because it needs the form fields to exist; a new tag opens
		// straight in edit mode.
		setEditable(getBean().isNewObject());
	}

	private void initComponents() {
		createButtons();
		addFormLayout();
	}

	/**
	 * Each field is bound by property name to the `TagDto` bean, so typing writes straight into
	 * the live bean.
	 */
	private void addFormLayout() {
		// Form
		FormLayout form = new FormLayout();

		//name
		nameField = new TextField(Messages.message("common.column.name"));
		nameField.setWidth(TEXTFIELD_WIDTH, Sizeable.Unit.PIXELS);
		binder.forField(nameField)
				.bind("name");
		form.addComponent(nameField);

		//description
		descriptionField = new TextField(Messages.message("common.column.description"));
		descriptionField.setWidth(TEXTFIELD_WIDTH, Sizeable.Unit.PIXELS);
		binder.forField(descriptionField)
				.bind("description");
		form.addComponent(descriptionField);

		//security flag
		securityField = new CheckBox(Messages.message("parametrization.tags.tagAccessControl"));
		binder.forField(securityField)
				.bind("accessControl");
		form.addComponent(securityField);

		addComponent(form);
		setContentRatio(form, 1);
		nameField.setTabIndex(1);
		descriptionField.setTabIndex(1);
	}

	private TagDto getBean() {
		return binder.getBean();
	}

	/**
	 * Both go-to buttons share one read-right check. All buttons are registered with `addButton`
	 * before `buildButtons` runs.
	 */
	private void createButtons() {
		final boolean hasRequiredRights = requireParReadRights();
		final Button goToFunctionsButton = createGoToFunctionsButton(hasRequiredRights);
		readOnlyModeButtons.add(goToFunctionsButton);

		final Button goToParametersButton = createGoToParametersButton(hasRequiredRights);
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

	/**
	 * Enabled only when the user has both the PAR_W right and the studio modification right; the
	 * tooltip is set only in that case.
	 */
	private Button createSaveButton() {
		final boolean hasRights = UserRoleChecker.hasRight(SystemRights.PAR_W.name()) &&
				UserRoleChecker.hasHyperonStudioModificationRight();
		final Button saveButton = PanelButtons.createDefaultSaveButton(
				event -> savedClicked());
		saveButton.setEnabled(hasRights);
		if (hasRights) {
			saveButton.setDescription(Messages.message("parametrization.tags.tooltips.save"));
		}
		saveButton.setTabIndex(2);
		return saveButton;
	}

	private Button createCancelButton() {
		final Button cancelButton = PanelButtons.createDefaultCancelButton(
				event -> cancelClicked());
		cancelButton.setDescription(Messages.message("common.cancel.tooltip"));
		return cancelButton;
	}

	/**
	 * `isNewObject` is read first because `removeBean` clears the bean. A fresh copy of the
	 * snapshot is then bound, so edits made during this session are thrown away.
	 */
	private void cancelClicked() {
		final boolean isNewBean = getBean().isNewObject();
		binder.removeBean();
		binder.setBean(editedItem.copy());
		// A new tag has no saved state to return to, so Cancel leaves the view; an existing tag
		// goes back to read-only mode.
		if (isNewBean) {
			presenter.processBack();
		} else {
			this.setEditable(false);
		}
	}

	/**
	 * Like remove, edit is enabled only if the tag is unused and the user has write and GUI-edit
	 * rights; this is checked once, when the button is built.
	 */
	private Button createEditButton() {
		final Button editButton = PanelButtons.createDefaultEditButton(
				event -> setEditable(true));
		editButton.setEnabled(isNotUsedAndHasRequiredRights());
		readOnlyModeButtons.add(editButton);

		return editButton;
	}

	private Button createRemoveButton() {
		Button removeButton = PanelButtons.createRemoveButtonWithShortcut(
				event -> removeButtonClicked());
		removeButton.setDescription(Messages.message("parametrization.tags.tooltips.delete"));
		removeButton.setEnabled(isNotUsedAndHasRequiredRights());
		return removeButton;
	}

	private Button createGoToFunctionsButton(boolean rights) {
		final Button button = PanelButtons.createGoToFunctionsButton(
				event -> presenter.navigateToFunctions(getBean()),
				rights,
				Messages.message("parametrization.tags.tooltips.goToFunctions"));
		button.setEnabled(rights);
		return button;
	}

	private Button createGoToParametersButton(boolean rights) {
		final Button button = PanelButtons.createGoToParametersButton(
				event -> presenter.navigateToParameters(getBean()),
				rights,
				Messages.message("parametrization.tags.tooltips.goToParameters"));
		button.setEnabled(rights);
		return button;
	}

	private boolean requireParReadRights() {
		return UserRoleChecker.hasAnyParamReadRight();
	}

	private boolean isNotUsedAndHasRequiredRights() {
		return presenter.isNotUsed(getBean().getId()) && UserRoleChecker.hasParamWriteAndGuiEditionRights();
	}

	/**
	 * The order is validation, then a name clash against other tags, then saving. After a
	 * successful save the snapshot is refreshed, so a later Cancel restores the saved values.
	 */
	private void savedClicked() {
		try {
			if (!binder.validate().isOk()) {
				String message = Messages.validationMessage("validationError");
				Notification.show(message, Notification.Type.WARNING_MESSAGE);
				return;
			}
			// For example, if tag 5 is renamed to a name held by tag 7, the save is refused and
			// the overwrite error is shown with the typed name.
			if (!categoryWithGivenNameExists()) {
				presenter.save(getBean());
				editedItem = getBean().copy();
				setEditable(false);
				Notification.show(Messages.message("parametrization.tags.save.success"), Notification.Type.HUMANIZED_MESSAGE);
			} else {
				Notification.show(Messages.message("parametrization.tags.save.overwriteError", nameField.getValue()),
						Notification.Type.ERROR_MESSAGE);
			}
		} catch (DuplicateTagException e) {
			// A clash detected by the service reports the same overwrite message, this time naming
			// the bean's name.
			log.error("error while saving {}", getBean().getName());
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("parametrization.tags.save.overwriteError", getBean().getName()),
					Notification.Type.ERROR_MESSAGE);
		} catch (Exception e) {
			log.error("error while saving {}", getBean().getName());
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("parametrization.tags.save.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	/**
	 * The tag name is HTML-escaped before it is put into the confirmation message.
	 */
	private void removeButtonClicked() {
		ConfirmDialogBox.openConfirmSmallDialog(
				Messages.message("parametrization.tags.deletePopup.title"),
				Messages.message("parametrization.tags.deletePopup.confirmationMessage", StringEscapeUtils.escapeHtml4(getBean().getName())),
				this::handleConfirmRemove);
	}

	/**
	 * If the dialog is declined, nothing happens. Each usage check shows its own notification and
	 * throws `TagIsUsedException`, so only the first failing check reports. Removal and navigating
	 * back happen only when all three checks pass.
	 */
	private void handleConfirmRemove(boolean result) {
		try {
			if (result) {
				checkIfCategoryIsUsedByParameters();
				checkIfCategoryIsUsedByFunctions();
				checkIfTagIsUsedInProfileConfiguration();
				presenter.removeCategory(getBean());
				presenter.processBack();
				Notification.show(Messages.message("parametrization.tags.delete.success"), Notification.Type.HUMANIZED_MESSAGE);
			}
		} catch (TagIsUsedException ex) {
			log.error("", ex);
			log.info("user tried to delete used category {}", getBean().getName());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			Notification.show(Messages.message("parametrization.tags.delete.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	private void checkIfCategoryIsUsedByParameters() throws TagIsUsedException {
		// Maps the linked parameters to their codes and joins them with ", ". For example, codes
		// p1 and p2 give "p1, p2" in the error text; an empty list lets removal go on.
		List<String> usedParameterNames = Lists.transform(presenter.getParametersLinkedTo(getBean().getId()),
				(ParameterDto p) -> p.getCode());
		if (!usedParameterNames.isEmpty()) {
			Notification.show(Messages.message(COMMON_ERROR_MESSAGE),
					Messages.message("parametrization.tags.delete.errorUsedByParameters",
							StringUtils.join(usedParameterNames, ", ")),
					Notification.Type.ERROR_MESSAGE);
			throw new TagIsUsedException();
		}
	}

	private void checkIfCategoryIsUsedByFunctions() throws TagIsUsedException {
		List<String> usedFunctionsNames = Lists.transform(presenter.getFunctionsLinkedTo(getBean().getId()),
				(FunctionDto f) -> f.getCode());
		if (!usedFunctionsNames.isEmpty()) {
			Notification.show(Messages.message(COMMON_ERROR_MESSAGE),
					Messages.message("parametrization.tags.delete.errorUsedByFunctions",
							StringUtils.join(usedFunctionsNames, ", ")),
					Notification.Type.ERROR_MESSAGE);
			throw new TagIsUsedException();
		}
	}

	/**
	 * Declares no throws clause because `TagIsUsedException` is unchecked; the message names the
	 * current profile code from the presenter.
	 */
	private void checkIfTagIsUsedInProfileConfiguration() {
		boolean tagUsedInProfileConfiguration = presenter.isTagUsedInProfileConfiguration(getBean());
		if (tagUsedInProfileConfiguration) {
			Notification.show(Messages.message(COMMON_ERROR_MESSAGE),
					Messages.message("parametrization.tags.delete.errorUsedByProfileConfiguration",
							presenter.getCurrentProfileCode()), Notification.Type.ERROR_MESSAGE);
			throw new TagIsUsedException();
		}
	}

	/**
	 * True only when a tag with the typed name exists and has a different id, so keeping the tag's
	 * own name is allowed. An empty result gives false.
	 */
	private boolean categoryWithGivenNameExists() {
		return presenter.getByName(nameField.getValue())
				.map(t -> !t.getId().equals(getBean().getId()))
				.orElse(false);
	}

	/**
	 * Edit mode shows only cancel and save, hides the other buttons, unlocks the three fields and
	 * focuses the name field; read-only mode does the reverse.
	 */
	public void setEditable(boolean value) {
		editable = value;
		for (Button b : readOnlyModeButtons) {
			b.setVisible(!value);
		}
		for (Button b : buttonsEditModeOnly) {
			b.setVisible(value);
		}
		setFormEditable();

		if (value) {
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
	 * Unchecked signal used only to stop the removal sequence; `handleConfirmRemove` catches it.
	 */
	private final class TagIsUsedException extends RuntimeException {
	}
}
