/*
 * Vaadin panel that shows one SystemUser and switches between an editable UserDetailsEditView and
 * a read-only UserDetailsReadonlyView. All nine action buttons are created once and added to the
 * panel. After every mode switch or status change, their visibility is recomputed from the
 * editable flag and the user's status. Block, unblock, close and reopen set the status on the
 * shared user object, persist it through the presenter and rebuild the read-only content. Whether
 * each button is enabled is fixed at construction from the current operator's rights, while
 * visibility keeps changing.
 */
package pl.dormezo.mpp.ui.authorization.users;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.util.ui.CheckRightsUtil;

class UserManagementView extends AbstractPanelView {

	private static final Logger log = LoggerFactory.getLogger(UserManagementView.class);

	private static final long serialVersionUID = -7634740689401379105L;

	/**
	 * Transient, so neither the presenter nor the user is written out if the view is serialized.
	 */
	private transient UserManagementPresenter presenter;

	/**
	 * True while the edit layout is shown. It starts true only for a new user, and editableToogle
	 * flips it.
	 */
	private boolean editable = false;

	private UserDetailsEditView editLayout;
	private Layout readOnlyLayout;

	private Button editButton;
	private Button cancelButton;

	private Button saveButton;
	private Button blockAccountButton;
	private Button unblockAccountButton;
	private Button closeAccountButton;
	private Button reopenAccountButton;
	private Button resetPasswordButton;
	private Button loginHistoryButton;

	private boolean tokenSenderEnabled;

	private transient SystemUser user;

	/**
	 * Creates the user details panel, in edit mode for a new user and read-only mode otherwise.
	 *
	 * @param presenter the presenter handling the user actions
	 */
	UserManagementView(UserManagementPresenter presenter, SystemUser user, boolean tokenSenderEnabled) {
		// A new user gets the localized "new user" caption. Otherwise the title is the first and
		// last name joined by a space, so null names would show as "null null".
		super(user.isNewObject() ? Messages.message("settings.users.newUser") :
				user.getFirstName() + " " + user.getLastName());
		this.presenter = presenter;
		this.user = user;
		this.tokenSenderEnabled = tokenSenderEnabled;
		initView();
	}

	private void initView() {
		// Buttons must exist before any visibility logic runs. buildAllButtons already applies
		// visibility while editable still has its default of false, and refreshView below
		// recomputes it for the real mode.
		buildAllButtons();
		// Ensures editLayout is non-null even when the view starts read-only. initEditLayout
		// replaces it with a fresh instance each time edit mode is entered.
		editLayout = buildEditLayout();
		editable = user.isNewObject();
		if (editable) {
			initEditLayout();
		} else {
			initReadOnlyLayout();
		}
		refreshView();
	}

	private void initReadOnlyLayout() {
		readOnlyLayout = buildReadOnlyLayout();
		addComponent(readOnlyLayout);
		setContentRatio(readOnlyLayout, 1f);
	}

	private GridLayout buildReadOnlyLayout() {
		return new UserDetailsReadonlyView(user);
	}

	private void initEditLayout() {
		editLayout = buildEditLayout();
		addComponent(editLayout);
		setContentRatio(editLayout, 1f);
	}

	private UserDetailsEditView buildEditLayout() {
		return new UserDetailsEditView(user, tokenSenderEnabled, presenter);
	}

	private void buildAllButtons() {
		saveButton = createSaveButton();
		addButton(saveButton);
		cancelButton = createCancelButton();
		addButton(cancelButton);
		editButton = createEditButton();
		addButton(editButton);
		loginHistoryButton = createLoginHistoryButton();
		addButton(loginHistoryButton);
		resetPasswordButton = createResetPasswordButton();
		addButton(resetPasswordButton);
		blockAccountButton = createBlockAccountButton();
		addButton(blockAccountButton);
		unblockAccountButton = createUnblockAccountButton();
		addButton(unblockAccountButton);
		closeAccountButton = createCloseAccountButton();
		addButton(closeAccountButton);
		reopenAccountButton = createReopenAccountButton();
		addButton(reopenAccountButton);
		buildButtons();
		setupButtonsVisibility();
	}

	private Button createEditButton() {
		Button button = PanelButtons.createDefaultEditButton(event -> editableToogle());
		button.setDescription(Messages.message("settings.users.tooltips.edit"));
		// Edit and cancel depend on the roles-write check from CheckRightsUtil, whereas the
		// account buttons use SYSCONFIG_USERS_W. Both are evaluated only once, here.
		button.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
		return button;
	}

	private Button createCancelButton() {
		Button button = PanelButtons.createDefaultCancelButton(event -> cancelButtonAction());
		button.setDescription(Messages.message("common.cancel.tooltip"));
		button.setEnabled(CheckRightsUtil.hasSysConfigRolesWRight());
		return button;
	}

	private void cancelButtonAction() {
		// A new user has no read-only state to return to, so cancel navigates back, and only if
		// the event bus allows it. An existing user just returns to read-only mode.
		if (user.isNewObject()) {
			presenter.processBack();
		} else {
			editableToogle();
		}
	}

	private void changeAccountStatus(UserStatus active, String messageKey) {
		// Persists first, then notifies, then rebuilds. Status buttons are visible only in
		// read-only mode, where readOnlyLayout has been set, so the refresh can rely on it.
		changeAccountStatus(active);
		Notification.show(message(messageKey));
		refreshReadOnlyLayout();
	}

	private Button createSaveButton() {
		return PanelButtons.createDefaultSaveButton(event -> saveButtonAction());
	}

	private void saveButtonAction() {
		// saveAction reports whether the user was saved. On false the view stays in edit mode. On
		// true it switches to read-only mode, which rebuilds the display from the user object.
		boolean isSaved = editLayout.saveAction();
		if (isSaved) {
			editableToogle();
			Notification.show(message("settings.users.save.success"));
		}
	}

	private Button createBlockAccountButton() {
		Button button = PanelButtons.createBlockButton(event -> blockAccountButtonAction(),
		                                              message("settings.users.block"));
		button.setDescription(Messages.message("settings.users.tooltips.block"));
		button.setEnabled(hasSysConfigUsersWRight());
		return button;
	}

	private void blockAccountButtonAction() {
		// The status changes only if the operator confirms. Cancelling the dialog leaves the user
		// untouched.
		ConfirmDialogBox.openConfirmSmallDialog(message("settings.users.blockPopup.title"),
		                                        message("settings.users.blockPopup.message"), result -> {
					if (result) {
						changeAccountStatus(UserStatus.SUSPENDED, "settings.users.blockPopup.success");
					}
				});
	}

	private Button createUnblockAccountButton() {
		// Unblocking, unlike blocking and closing, applies immediately with no confirmation
		// dialog.
		Button button = PanelButtons.createUnBlockButton(event ->
						changeAccountStatus(UserStatus.ACTIVE, "settings.users.unblockSuccess"),
				message("settings.users.unblock"));
		button.setDescription(Messages.message("settings.users.tooltips.unblock"));
		button.setEnabled(hasSysConfigUsersWRight());
		return button;
	}

	private Button createCloseAccountButton() {
		Button button = PanelButtons.createRemoveButtonWithShortcut(
				message("settings.users.closeAccount"), event -> closeAccountButtonAction());
		button.setDescription(Messages.message("settings.users.tooltips.closeAccount"));
		button.setEnabled(hasSysConfigUsersWRight());
		return button;
	}

	private boolean hasSysConfigUsersWRight() {
		return UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_W);
	}

	private void closeAccountButtonAction() {
		ConfirmDialogBox.openConfirmSmallDialog(message("settings.users.closeAccountPopup.title"),
		                                        message("settings.users.closeAccountPopup.message"), result -> {
					if (result) {
						changeAccountStatus(UserStatus.CLOSED, "settings.users.closeAccountPopup.success");
					}
				});
	}

	private Button createReopenAccountButton() {
		Button button = PanelButtons.createReopenButton(event ->
						changeAccountStatus(UserStatus.ACTIVE, "settings.users.accountReopenSuccess"),
				message("settings.users.reopenAccount"));
		button.setDescription(Messages.message("settings.users.tooltips.reopenAccount"));
		button.setEnabled(hasSysConfigUsersWRight());
		return button;
	}

	private Button createResetPasswordButton() {
		Button button = PanelButtons.createChangePasswordButton(event -> createChangePasswordPopup(),
		                                                        message("settings.users.changePassword"));
		button.setEnabled(hasSysConfigUsersWRight());
		return button;
	}

	private void createChangePasswordPopup() {
		// The dialog receives the presenter and the displayed user. Password checks happen in the
		// presenter's changePassword.
		UI.getCurrent().addWindow(new ChangePasswordDialog(presenter, user));
	}

	private Button createLoginHistoryButton() {
		return PanelButtons.createHistoryButton(event -> showLoginHistoryWindow());
	}

	private void changeAccountStatus(UserStatus status) {
		// Mutates the same SystemUser instance the layouts render, so the rebuilt read-only view
		// shows the new status.
		user.setStatus(status);
		presenter.updateExistingUser(user);
	}

	private void refreshView() {
		updateTitle();
		setupButtonsVisibility();
	}

	private void refreshReadOnlyLayout() {
		// Clears the current read-only grid and adds a freshly built one inside it from the
		// updated user, then refreshes the title and buttons.
		readOnlyLayout.removeAllComponents();
		readOnlyLayout.addComponent(buildReadOnlyLayout());
		refreshView();
	}

	private void setupButtonsVisibility() {
		// Defaults first, then status-specific overrides. In edit mode only save and cancel remain
		// visible. For example, a SUSPENDED user shows unblock and close, while edit, reset
		// password and history keep their default visibility. A null status hides all status and
		// password buttons but keeps edit and history. A status not handled by the switch keeps
		// the defaults.
		setDefaultButtonsVisibility();
		if (editable) {
			return;
		}

		UserStatus userStatus = user.getStatus();
		if (userStatus != null) {
			switch (userStatus) {
				case NEW_UNACTIVATED:
				case ACTIVE:
					setButtonsVisibilityForActiveAndUnactivatedUser();
					break;
				case SUSPENDED:
					setButtonsVisibilityForSuspendedUser();
					break;
				case CLOSED:
					setButtonsVisibilityForClosedUser();
					break;
				case EXTERNAL:
					setButtonsVisibilityForExternalUser();
					break;
			}
		} else {
			setButtonsVisibilityForNoUser();
		}
	}

	private void setDefaultButtonsVisibility() {
		saveButton.setVisible(editable);
		cancelButton.setVisible(editable);
		editButton.setVisible(!editable);
		reopenAccountButton.setVisible(!editable);
		blockAccountButton.setVisible(!editable);
		unblockAccountButton.setVisible(!editable);
		closeAccountButton.setVisible(!editable);
		resetPasswordButton.setVisible(!editable);
		loginHistoryButton.setVisible(!editable);
	}

	private void setButtonsVisibilityForActiveAndUnactivatedUser() {
		editButton.setVisible(true);
		reopenAccountButton.setVisible(false);
		blockAccountButton.setVisible(true);
		unblockAccountButton.setVisible(false);
		closeAccountButton.setVisible(true);
		resetPasswordButton.setVisible(true);
	}

	private void setButtonsVisibilityForSuspendedUser() {
		reopenAccountButton.setVisible(false);
		blockAccountButton.setVisible(false);
		unblockAccountButton.setVisible(true);
		closeAccountButton.setVisible(true);
	}

	private void setButtonsVisibilityForClosedUser() {
		editButton.setVisible(false);
		// After these overrides a closed account shows only reopen and login history, since cancel
		// is already hidden outside edit mode.
		reopenAccountButton.setVisible(true);
		blockAccountButton.setVisible(false);
		unblockAccountButton.setVisible(false);
		closeAccountButton.setVisible(false);
		saveButton.setVisible(false);
		resetPasswordButton.setVisible(false);
	}

	private void setButtonsVisibilityForExternalUser() {
		// An external user is left with only the login history button.
		editButton.setVisible(false);
		reopenAccountButton.setVisible(false);
		blockAccountButton.setVisible(false);
		unblockAccountButton.setVisible(false);
		closeAccountButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		resetPasswordButton.setVisible(false);
	}

	private void setButtonsVisibilityForNoUser() {
		reopenAccountButton.setVisible(false);
		resetPasswordButton.setVisible(false);
		blockAccountButton.setVisible(false);
		unblockAccountButton.setVisible(false);
		closeAccountButton.setVisible(false);
	}

	private void updateTitle() {
		// A new user keeps the caption set by the constructor.
		if (!user.isNewObject()) {
			String title = user.getFirstName() + " " + user.getLastName();
			setTitle(title);
		}
	}

	/**
	 * Toggles between edit mode (true) and read-only mode (false) and rebuilds the panel content.
	 */
	private void editableToogle() {
		// Every switch removes the current layout and builds a fresh one from the user object, so
		// each entry into edit mode starts from a new UserDetailsEditView.
		editable = !editable;
		removeAllComponents();
		if (editable) {
			initEditLayout();
		} else {
			initReadOnlyLayout();
		}
		refreshView();
	}

	private void showLoginHistoryWindow() {
		// The window receives only the user's id and fetches its rows through the presenter.
		UI.getCurrent().addWindow(
				new LoginHistoryWindow(presenter, user.getId(), message("settings.users.loginHistoryPopup.title")));
	}
}
