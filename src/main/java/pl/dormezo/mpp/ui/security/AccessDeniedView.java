/*
 * Shows an access-denied message above a button that sends the browser to the given logout URL,
 * closes the current Vaadin UI and clears the Spring Security context. The URL is kept in a field
 * that the click handler reads only when the button is clicked.
 */
package pl.dormezo.mpp.ui.security;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.ui.Messages;

public class AccessDeniedView extends VerticalLayout {

    private static final long serialVersionUID = 7155863903588320872L;

    private String logoutUrl;

    public AccessDeniedView(String logoutUrl) {
        this.logoutUrl = logoutUrl;
        init();
    }

    private void init() {
        Label info = new Label(Messages.message("authentication.accessDenied"));

        Button leavePageButton = new Button(Messages.message("authentication.accessDenied.leaveSite"));
        leavePageButton.addClickListener(event -> leavePageButtonAction());

        // The array order sets the stacking order, so the message appears above the button.
        addComponents(new Component[]{info, leavePageButton});
    }

    /**
     * The redirect is set before the UI closes, and the security context is cleared last.
     */
    private void leavePageButtonAction() {
        UI.getCurrent().getPage().setLocation(logoutUrl);
        UI.getCurrent().close();
        SecurityContextHolder.clearContext();
    }
}
