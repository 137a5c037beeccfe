/*
 * Collects a new password twice and passes both values to the presenter, which compares them and
 * changes the password. The presenter field is filled by init, which SetNewPasswordPresenter calls
 * only after a user matches the token. After one submit the form is swapped for a link to the
 * application URL.
 */
package pl.dormezo.mpp.ui.resetpassword;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.layout.login.AbstractStartView;

public class SetNewPasswordView extends AbstractStartView<SetNewPasswordPresenter> {

    private static final long serialVersionUID = 1172677031409924402L;

    private Button setPasswordButton;
    private final PasswordField newPasswordField = new PasswordField(
            Messages.message("authentication.resetPassword.newPassword"));
    private final PasswordField confirmedPasswordField = new PasswordField(
            Messages.message("authentication.resetPassword.confirmPassword"));

    @Override
    protected void addMainForm() {
        addFields();
        addSetPasswordButton();
    }

    private void addFields() {
        newPasswordField.setStyleName("first-field");
        confirmedPasswordField.setStyleName("user-password");

        insideBlock.addComponent(newPasswordField);
        insideBlock.addComponent(confirmedPasswordField);
    }

    private void addSetPasswordButton() {
        setPasswordButton = new Button(Messages.message("authentication.resetPassword.setPassword"));
        setPasswordButton.setStyleName("login");

        // After every click the form is replaced by the login link, even when the passwords differ
        // or the change fails. To retry, the user must open the reset link again.
        setPasswordButton.addClickListener(event -> {
            // Values are read at click time. An empty Vaadin field gives an empty string, not
            // null, so the presenter's equals check always gets two strings.
            presenter.setNewPassword(newPasswordField.getValue(), confirmedPasswordField.getValue());
            setRedirectLink();
        });

        insideBlock.addComponent(setPasswordButton);
    }

    private void setRedirectLink() {
        // Removing every component drops both fields and the button, so this listener cannot run a
        // second time on the same view.
        insideBlock.removeAllComponents();
        insideBlock.addComponent(createApplicationLink());
    }

    private Link createApplicationLink() {
        Link applicationLink = new Link(Messages.message("authentication.resetPassword.clickHereToGoToLoginPage"),
                new ExternalResource(presenter.getApplicationUrl()));
        applicationLink.addStyleName("reset-link");

        return applicationLink;
    }
}
