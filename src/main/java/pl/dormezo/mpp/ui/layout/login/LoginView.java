/*
 * Login form placed inside the shared start box: a user name field, a password field, a login
 * button bound to Enter, and optionally a forgotten-password link. Both flags come from
 * LoginPresenter through the constructor and are read when init calls addMainForm, so they are set
 * before init. Clicks are forwarded to the presenter, which performs authentication and
 * navigation.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.VaadinService;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.mpp.ui.Messages;

public class LoginView extends AbstractStartView<LoginPresenter> {

    private static final long serialVersionUID = 1290359066252466324L;

    /**
     * Fields are created when the view is constructed, before init adds them to the box.
     */
    private final TextField userNameTextField = new TextField(Messages.message("authentication.login.user"));
    private final PasswordField passwordTextField = new PasswordField(Messages.message("authentication.login.password"));
    private final Button loginButton = new Button(Messages.message("authentication.login"));

    private boolean tokenSenderEnabled;

    private boolean activeDirectoryLoginEnabled;

    LoginView(boolean tokenSenderEnabled, boolean activeDirectoryLoginEnabled) {
        this.tokenSenderEnabled = tokenSenderEnabled;
        this.activeDirectoryLoginEnabled = activeDirectoryLoginEnabled;
    }

    @Override
    protected void addMainForm() {
        addFields();
        addLoginButton();
        // The link is added only when reset-password tokens are configured to be sent.
        if (tokenSenderEnabled) {
            addForgottenPasswordButton();
        }
    }

    private void addFields() {
        userNameTextField.setStyleName("first-field");
        // addStyleName keeps first-field, whereas a second setStyleName call would replace it, so
        // the extra style is added only after the base style is set.
        if(activeDirectoryLoginEnabled) {
            userNameTextField.addStyleName("login-field-value-to-lowercase");
        }
        userNameTextField.setId("lv-username");
        // Requests initial focus so the user can type at once.
        userNameTextField.focus();
        setColor(userNameTextField);
        passwordTextField.setStyleName("user-password");
        passwordTextField.setId("lv-password");
        setColor(passwordTextField);
        insideBlock.addComponent(userNameTextField);
        insideBlock.addComponent(passwordTextField);
    }

    private void addLoginButton() {
        loginButton.setStyleName("login");
        loginButton.addClickListener(event -> loginClicked());
        loginButton.setId("lv-loginBtn");
        // Binds Enter to this button, so the form can be submitted from the keyboard.
        loginButton.setClickShortcut(KeyCode.ENTER);
        insideBlock.addComponent(loginButton);
    }

    private void loginClicked() {
        // The session is reinitialized before authentication, giving the logged-in user a new
        // session id rather than the one used before login.
        VaadinService.reinitializeSession(VaadinService.getCurrentRequest());
        presenter.tryToLogin(userNameTextField.getValue(), passwordTextField.getValue());
    }

    private void addForgottenPasswordButton() {
        insideBlock.addComponent(createForgottenPasswordButton());
    }

    private Button createForgottenPasswordButton() {
        Button button = Buttons.linkButton(Messages.message("authentication.login.forgottenPassword"));
        button.addStyleName("forgotten-password");
        button.addClickListener(event -> presenter.goToResetPasswordView());
        button.setId("lv-forgottenPasswordBtn");
        return button;
    }
}
