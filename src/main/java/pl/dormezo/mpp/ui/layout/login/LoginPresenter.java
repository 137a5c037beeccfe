/*
 * Drives the login screen: showView builds a new LoginView with two flags fixed at construction
 * and installs it as the window, and the view calls back into tryToLogin or goToResetPasswordView.
 * Credentials go to AccessGateway; on success a show event for MainPresenter is fired on the event
 * bus, and on failure an error notification shows the result's details. The reset-password link
 * depends on PasswordTokenConfiguration, and Active Directory mode is on only when both the domain
 * and the URL properties are non-blank.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.dormezo.hyperon.common.security.AuthResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.resetpassword.PasswordTokenConfiguration;
import pl.dormezo.mpp.ui.resetpassword.ResetPasswordPresenter;
import pl.dormezo.mpp.ui.security.AccessGateway;

@UIScope
@SpringComponent
public class LoginPresenter extends AbstractStartPresenter {
    private static final String HYPERON_AD_DOMAIN_PROPERTY = "${hyperon.ad.domain}";
    private static final String HYPERON_AD_URL_PROPERTY = "${hyperon.ad.url}";

    private AccessGateway accessGateway;

    private boolean tokenSenderEnabled;

    /**
     * Stays false when the two-argument constructor is used directly, since only the Spring
     * constructor reads the directory properties.
     */
    private boolean activeDirectoryLoginEnabled = false;

    @Autowired
    public LoginPresenter(AccessGateway accessGateway, PasswordTokenConfiguration tokenConfiguration, @Value(HYPERON_AD_DOMAIN_PROPERTY) String hyperonAdDomain, @Value(HYPERON_AD_URL_PROPERTY) String hyperonAdUrl) {
        // Delegates first so the gateway and token flag are set before the directory check.
        this(accessGateway, tokenConfiguration);
        if(isActiveDirectoryEnabled(hyperonAdDomain, hyperonAdUrl)) {
            activeDirectoryLoginEnabled = true;
        }
    }

    public LoginPresenter(AccessGateway accessGateway, PasswordTokenConfiguration tokenConfiguration) {
        this.accessGateway = accessGateway;
        tokenSenderEnabled = tokenConfiguration.isSendResetPasswordTokens();
    }

    // An empty value means the property is not configured, as WebSecurityConfiguration reads it
    private boolean isActiveDirectoryEnabled(String hyperonAdDomain, String hyperonAdUrl) {
        // isNoneBlank requires every argument to be non-null and not whitespace-only; for example,
        // a domain that is set with a blank URL gives false.
        return StringUtils.isNoneBlank(hyperonAdDomain, hyperonAdUrl);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // A new view is created on every show, so the fields start empty each time.
        LoginView loginView = new LoginView(tokenSenderEnabled, activeDirectoryLoginEnabled);
        loginView.init(this, applicationVersion);
        UIUtils.setWindow(loginView);
    }

    public void tryToLogin(String login, String password) {
        // The result alone decides the branch; the presenter keeps nothing between attempts.
        AuthResult authenticate = accessGateway.authenticate(login, password);
        if (authenticate.isSuccess()) {
            showMainView();
        } else {
            notifyProblem(authenticate);
        }
    }

    void notifyProblem(AuthResult authenticate) {
        // The caption is the localized access-denied text and the description is whatever details
        // the authentication result carries.
        Notification.show(Messages.message("authentication.login.accessDenied"), authenticate.getDetails(), Notification.Type.ERROR_MESSAGE);
    }

    public void showMainView() {
        eventBus.fireEvent(Event.newShowEvent(MainPresenter.class));
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing the login screen leaves the navigation tree path unchanged.
        return UpdateTreeParameters.createUnchangedPath();
    }

    void goToResetPasswordView() {
        eventBus.fireEvent(Event.newShowEvent(ResetPasswordPresenter.class));
    }
}
