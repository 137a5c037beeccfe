/*
 * Drives the screen where a user sets a new password from a reset token. showView looks up the
 * user by the token passed in the event parameters and keeps that user in a field. It opens
 * SetNewPasswordView only when a user is found. The view later calls setNewPassword. When both
 * entries match, it changes the password, activates a user who is still NEW_UNACTIVATED and closes
 * the user's reset token.
 */
package pl.dormezo.mpp.ui.resetpassword;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.login.AbstractStartPresenter;

@SuppressWarnings("WeakerAccess")
@UIScope
@SpringComponent
public class SetNewPasswordPresenter extends AbstractStartPresenter {

    private static final Logger log = LoggerFactory.getLogger(SetNewPasswordPresenter.class);

    @Autowired
    private UserManagementService userService;
    @Value("${mpp.url}")
    private String applicationUrl;
    /**
     * Set by showView and read by every later step, so setNewPassword relies on an earlier
     * showView in this UI scope having found a user.
     */
    private SystemUser user;

    @Override
    public void showView(ShowEventParameters parameters) {
        SetNewPasswordView view = new SetNewPasswordView();
        // The event's extra parameter carries the raw token string.
        String token = (String) parameters.getOther();
        user = userService.getUserByPasswordToken(token);

        // An unknown token only shows an error notification; no window opens and user stays null.
        if (user == null) {
            Notification.show(Messages.message("authentication.resetPassword.incorrectToken"), Notification.Type.ERROR_MESSAGE);
        } else {
            view.init(this, applicationVersion);
            UIUtils.setWindow(view);
        }
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    void setNewPassword(String password, String confirmedPassword) {
        // Exact string comparison: "abc" and "abc " differ, and the mismatch error is shown
        // without any service call.
        if (password.equals(confirmedPassword)) {
            changePassword(password);
        } else {
            Notification.show(Messages.message("authentication.resetPassword.typedPasswordsDiffer"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void changePassword(String password) {
        try {
            // The password is changed before activation is saved, so if the change throws, the
            // user keeps its status and the token is not closed.
            userService.changePassword(user.getId(), password, true);
            activateUserIfNew();
            setPasswordTokenAsClosed();
            Notification.show(Messages.message("authentication.resetPassword.success"));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("authentication.resetPassword.error"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void activateUserIfNew() {
        // Only users in NEW_UNACTIVATED are switched to ACTIVE; any other status is left as it is.
        if (user.getStatus() == UserStatus.NEW_UNACTIVATED) {
            user.setStatus(UserStatus.ACTIVE);
            userService.modify(user);
        }
    }

    private void setPasswordTokenAsClosed() {
        // The token is looked up again by the user's email, not by the token string given to
        // showView.
        ResetPasswordToken token = userService.getPasswordTokenByEmail(user.getEmail());

        // When no token exists for that email, closing is skipped without any notice.
        if (token != null) {
            token.setStatus(ResetPasswordStatus.CLOSED);
            userService.persistPasswordToken(token);
        }
    }

    /**
     * Exposes the mpp.url property, which is read from the same key as PasswordTokenConfiguration
     * uses.
     */
    public String getApplicationUrl() {
        return applicationUrl;
    }
}
