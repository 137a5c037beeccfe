/*
 * Dialog that collects the current password plus a new one typed twice, and asks
 * UserManagementPresenter to change the password of the given user. The constructor only stores
 * the presenter and user. The fields and the accept action are built when the superclass calls
 * initButtonsComponent, and configureDialogBox sets the caption and a fixed 350×250 pixel size.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.authorization.users.UserManagementPresenter.OperationResult;

public class ChangePasswordDialog extends ConfirmDialogBox {
	private static final long serialVersionUID = 5421610512021754961L;

	private PasswordField yourPassword;
	private PasswordField newPassword;
	private PasswordField confirmedNewPassword;
	private FormLayout mainLayout;
	private transient UserManagementPresenter presenter;
	private transient SystemUser user;

	ChangePasswordDialog(UserManagementPresenter presenter, SystemUser user) {
		this.presenter = presenter;
		this.user = user;
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setCaption(Messages.message("settings.users.passwordPopup.title"));
		setWidth(350, Sizeable.Unit.PIXELS);
		setHeight(250, Sizeable.Unit.PIXELS);
	}

	@Override
	protected Component initButtonsComponent() {
		Component component = super.initButtonsComponent();
		// init runs after the superclass has built its buttons, since it sets the caption of
		// buttonAccept and adds a listener to it.
		init();
		return component;
	}

	private void init() {
		yourPassword = new PasswordField(Messages.message("settings.users.passwordPopup.yourPassword"));
		newPassword = new PasswordField(Messages.message("settings.users.passwordPopup.newPassword"));
		confirmedNewPassword = new PasswordField(Messages.message("settings.users.passwordPopup.passwordConfirmation"));
		buttonAccept.setCaption(Messages.message("settings.users.passwordPopup.confirm"));
		buttonAccept.addClickListener(event -> {
			// All checking is left to the presenter, which gets the three raw field values; the
			// dialog only reacts to the returned result.
			OperationResult result = presenter.changePassword(user.getId(),
					yourPassword.getValue(),
					newPassword.getValue(),
					confirmedNewPassword.getValue());
			// On success the details show as a plain notification and the dialog closes; on
			// failure they show as an error and the dialog stays open with the entered values, so
			// the user can try again.
			if (result.isSuccess()) {
				Notification.show(result.getDetails());
				close();
			} else {
				Notification.show(result.getDetails(), Notification.Type.ERROR_MESSAGE);
			}
		});
		mainLayout = new FormLayout(yourPassword, newPassword, confirmedNewPassword);
		mainLayout.setMargin(true);
		getLayout().addComponent(mainLayout);
	}
}
