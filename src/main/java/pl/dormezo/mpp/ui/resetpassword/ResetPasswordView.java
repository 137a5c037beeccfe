/*
 * Builds the start-screen form where a user types an email to ask for a password reset, handing
 * the value to ResetPasswordPresenter. addMainForm overrides the AbstractStartView hook and adds
 * the email field, the reset button and the back link to insideBlock in that order.
 */
package pl.dormezo.mpp.ui.resetpassword;

import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.layout.login.AbstractStartView;

@SuppressWarnings("WeakerAccess")
public class ResetPasswordView extends AbstractStartView<ResetPasswordPresenter> {

    private static final long serialVersionUID = 1172677031409924402L;

    private final TextField emailField = new TextField(Messages.message("authentication.resetPassword.typeEmailAddress"));

    private Button resetButton = new Button(Messages.message("authentication.resetPassword"));

    private Button backButton = Buttons.linkButton(Messages.message("common.goback"));

    @Override
    protected void addMainForm() {
        addFields();
        addResetButton();
        addBackButton();
    }

    private void addFields() {
        emailField.setRequiredIndicatorVisible(true);
        emailField.focus();

        emailField.setStyleName("first-field");
        setColor(emailField);

        insideBlock.addComponent(emailField);
    }

    private void addResetButton() {
        resetButton.setStyleName("reset");

        // After the email is handed to the presenter, the field is cleared and refocused whatever
        // the outcome, so the form is ready for another request.
        resetButton.addClickListener(event -> {
            presenter.resetPassword(emailField.getValue());
            emailField.clear();
            emailField.focus();
        });

        resetButton.setId("rpv-resetBtn");
        // Pressing Enter in the form triggers this button and runs the same listener as a click.
        resetButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);

        insideBlock.addComponent(resetButton);
    }

    private void addBackButton() {
        backButton.addStyleName("back");
        // The back link only calls reloadApp and sends nothing to the presenter.
        backButton.addClickListener(event -> reloadApp());
        backButton.setId("rpv-backBtn");

        insideBlock.addComponent(backButton);
    }
}
