/*
 * Start screen shown after logout: under the shared logo and version it adds a localized
 * confirmation label and a button that restarts the application through reloadApp.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.mpp.ui.Messages;

/**
 * Prototype scope gives each lookup a new view, which matters because init builds the layout only
 * once per instance.
 */
@Component
@Scope("prototype")
public class LoggedOutView extends AbstractStartView<LoggedOutPresenter> {

    private static final long serialVersionUID = 125607073508992779L;

    @Override
    protected void addMainForm() {
        addLogOutSuccessfullyLabel();
        addLogAgainButton();
    }

    private void addLogOutSuccessfullyLabel() {
        Label l = new Label(Messages.message("authentication.loggedOut.loggedOutSuccessfully"));
        l.setSizeUndefined();
        l.setStyleName("first-field");
        setColor(l);
        insideBlock.addComponent(l);
    }

    private void addLogAgainButton() {
        Button button = Buttons.basicButton(Messages.message("authentication.loggedOut.logInAgain"));
        // reloadApp clears the security context and closes the session before redirecting, so
        // logging in again begins from a new session.
        button.addClickListener(event -> reloadApp());
        button.setStyleName("login-again");
        button.setId("lov-loginAgain");
        insideBlock.addComponent(button);
    }

}
