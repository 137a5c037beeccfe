/*
 * Form for creating or editing a SystemUser: login, names, email and roles, plus a password method
 * choice and two password fields for new users only. A BeanValidationBinder binds the fields to
 * the SystemUser properties. The constructor builds the components and then readBean copies the
 * user's values in, so edits stay in the fields until saveAction. saveAction validates, checks the
 * passwords and that the login and email are not taken by another user, then writes the fields
 * back into user and asks the presenter to create or update it.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.data.Binder;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.authorization.users.UserManagementPresenter.PasswordInitMethod;

class UserDetailsEditView extends VerticalLayout {

	private static final long serialVersionUID = -4563696102207635027L;
	private static final String PROPERTY_LOGIN = "login";
	private static final String PROPERTY_FNAME = "firstName";
	private static final String PROPERTY_LNAME = "lastName";
	private static final String PROPERTY_ROLES = "roles";
	private static final String PROPERTY_EMAIL = "email";
	private static final String PROPERTY_SECRET = "password";

	private final transient SystemUser user;
	private final transient UserManagementPresenter presenter;
	/**
	 * When false, the password method stays at its default of a typed password and cannot be
	 * changed.
	 */
	private boolean tokenSenderEnabled;
	private final Binder<SystemUser> binder;
	private TextField loginField;
	private TextField emailField;
	private PasswordField passwordField;
	private PasswordField repeatedPasswordField;
	/**
	 * Created, along with both password fields, only for new users; for an existing user they stay
	 * null, so code reading them must run only when user.isNewObject().
	 */
	private RadioButtonGroup<PasswordInitMethod> passwordInitMethodButtonGroup;

	UserDetailsEditView(SystemUser user, boolean tokenSenderEnabled, UserManagementPresenter presenter) {
		this.user = user;
		this.tokenSenderEnabled = tokenSenderEnabled;
		binder = new BeanValidationBinder<>(SystemUser.class);

		this.presenter = presenter;
		initComponents();
		// readBean follows initComponents because fields must already be bound to receive values,
		// and it leaves user unbound so field edits do not reach it.
		binder.readBean(user);
	}

	private boolean isLoginUsed() {
		SystemUser existingUser = presenter.findByLogin(loginField.getValue());
		// A login counts as used only when it belongs to a different user, so an existing user
		// saved with their own unchanged login passes.
		return existingUser != null && existingUser.getId() != user.getId();
	}

	private boolean isEmailUsed() {
		SystemUser existingUser = presenter.findByEmail(emailField.getValue());
		return existingUser != null && existingUser.getId() != user.getId();
	}

	// true when a typed password is required and the two entered passwords differ
	private boolean isPasswordCorrect() {
		return getSelectedPasswordInitMethod() == PasswordInitMethod.TYPE_PASSWORD &&
				!passwordField.getValue().equals(repeatedPasswordField.getValue());
	}

	/**
	 * Checks run in order: binder validation, password match for new users, login, then email. The
	 * first failure shows a notification and returns false. The checks read the fields, and the
	 * values are written into user only once all of them pass, so a refused save leaves user as it
	 * was.
	 */
	boolean saveAction() {
		boolean isOk = binder.validate().isOk();
		if (!isOk) {
			// Binder failures return without a notification of their own here.
			return false;
		}
		// The isNewObject check comes first so isPasswordCorrect never reads password fields that
		// exist only for new users.
		if (user.isNewObject() && isPasswordCorrect()) {
			Notification.show(Messages.message("settings.users.save.passwordsMismatch"),
					Notification.Type.ERROR_MESSAGE);
			return false;
		}
		if (isLoginUsed()) {
			Notification.show(Messages.message("settings.users.save.errorLoginExists"), Notification.Type.ERROR_MESSAGE);
			return false;
		}
		if (isEmailUsed()) {
			Notification.show(Messages.message("settings.users.save.emailSuccess"), Notification.Type.ERROR_MESSAGE);
			return false;
		}
		// Copies all bound fields into user, including the roles and, for new users, the password;
		// the repeat field is not bound and is not copied.
		binder.writeBeanIfValid(user);
		if (user.isNewObject()) {
			// Only new users pass the chosen password method to the presenter.
			presenter.saveNewUser(user, getSelectedPasswordInitMethod());
		} else {
			presenter.updateExistingUser(user);
		}
		return true;
	}

	private void initComponents() {
		setHeight(100, Sizeable.Unit.PERCENTAGE);
		FormLayout form = new FormLayout();
		form.setStyleName("userManagementForm");


		loginField = new TextField(Messages.message("settings.users.properties.login"));
		loginField.setWidth(260, Sizeable.Unit.PIXELS);
		// Property names are resolved against SystemUser by the binder, so renaming a bean
		// property also means changing the matching constant.
		binder.bind(loginField, PROPERTY_LOGIN);

		TextField firstNameField = new TextField(Messages.message("settings.users.properties.firstName"));
		firstNameField.setWidth(260, Sizeable.Unit.PIXELS);
		binder.bind(firstNameField, PROPERTY_FNAME);

		TextField lastNameField = new TextField(Messages.message("settings.users.properties.lastName"));
		lastNameField.setWidth(260, Sizeable.Unit.PIXELS);
		binder.bind(lastNameField, PROPERTY_LNAME);

		emailField = new TextField(Messages.message("settings.users.properties.email"));
		emailField.setWidth(260, Sizeable.Unit.PIXELS);
		binder.bind(emailField, PROPERTY_EMAIL);

		HorizontalLayout rolesSelect = getWrappedRolesSelectComponent();
		form.addComponents(loginField, firstNameField, lastNameField, emailField);

		if (user.isNewObject()) {
			createPasswordInitSelection();
			// Indices 4 to 6 place the radio group and both password fields directly after the
			// four fields added at indices 0 to 3.
			form.addComponent(passwordInitMethodButtonGroup, 4);

			passwordField = new PasswordField(Messages.message("settings.users.properties.password"));
			binder.bind(passwordField, PROPERTY_SECRET);
			repeatedPasswordField = new PasswordField(Messages.message("settings.users.repeatPassword"));
			// The repeat field is unbound and only compared with passwordField in
			// isPasswordCorrect; it copies that field's width.
			repeatedPasswordField.setWidth(passwordField.getWidth(), passwordField.getWidthUnits());

			form.addComponent(passwordField, 5);
			form.addComponent(repeatedPasswordField, 6);
		}
		addComponent(form);
		addComponent(rolesSelect);
		// An expand ratio of 1 gives the roles selector the height left over after the form.
		setExpandRatio(rolesSelect, 1);
	}

	private void createPasswordInitSelection() {
		List<PasswordInitMethod> passwordInitMethods = Arrays.asList(PasswordInitMethod.values());
		passwordInitMethodButtonGroup = new RadioButtonGroup<>("", passwordInitMethods);
		// The default is set before the listener is added, so the listener does not fire for it
		// and does not touch passwordField, which is created only after this method returns.
		passwordInitMethodButtonGroup.setValue(PasswordInitMethod.TYPE_PASSWORD);
		if (tokenSenderEnabled) {
			passwordInitMethodButtonGroup.addValueChangeListener(event -> {
						PasswordInitMethod pim = getSelectedPasswordInitMethod();
						boolean shouldShowPasswordFields = pim == PasswordInitMethod.TYPE_PASSWORD;
						// Choosing any method other than TYPE_PASSWORD hides both password fields.
						passwordField.setVisible(shouldShowPasswordFields);
						repeatedPasswordField.setVisible(shouldShowPasswordFields);
					});
		} else {
			passwordInitMethodButtonGroup.setDescription(Messages.message("authentication.resetPassword.disabledTokens"));
			// Without token sending, the group is read-only at TYPE_PASSWORD and its description
			// gives the reason.
			passwordInitMethodButtonGroup.setReadOnly(true);
		}
	}

	private TwinColSelect<SystemRole> buildRolesSelectComponent() {
		TwinColSelect<SystemRole> rolesSelect = new TwinColSelect<>();
		rolesSelect.setWidth(562, Sizeable.Unit.PIXELS);
		rolesSelect.setRows(0);
		rolesSelect.setHeight(100, Sizeable.Unit.PERCENTAGE);
		// Offers every role from the presenter, captioned by its code; the bound value is the
		// user's set of selected roles.
		rolesSelect.setItems(presenter.getRoles());
		rolesSelect.setItemCaptionGenerator(role -> role.getCode());
		binder.bind(rolesSelect, PROPERTY_ROLES);
		return rolesSelect;
	}

	private HorizontalLayout getWrappedRolesSelectComponent() {
		TwinColSelect rolesSelect = buildRolesSelectComponent();
		Label caption = new Label(Messages.message("settings.users.properties.roles"));
		// The selector is wrapped with a separate caption label that is centered vertically beside
		// it.
		HorizontalLayout ret = new HorizontalLayout(caption, rolesSelect);
		ret.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
		ret.setSizeUndefined();
		ret.setHeight(100, Sizeable.Unit.PERCENTAGE);
		return ret;
	}

	private PasswordInitMethod getSelectedPasswordInitMethod() {
		return passwordInitMethodButtonGroup.getValue();
	}
}
