/*
 * Holds the flow that opens the reset-password form and records a reset request for the address
 * the user types in. showView builds a new view on each call, passes it this presenter and the
 * applicationVersion, and makes it the window. The view's button calls resetPassword, whose only
 * visible effect is a notification.
 */
package pl.dormezo.mpp.ui.resetpassword;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.login.AbstractStartPresenter;

@SpringComponent
@UIScope
public class ResetPasswordPresenter extends AbstractStartPresenter {

    private final UserManagementService userService;

    @Autowired
    public ResetPasswordPresenter(UserManagementService userService) {
        this.userService = userService;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // A new view is built on each call, so an earlier field value or focus does not carry
        // over.
        ResetPasswordView view = new ResetPasswordView();
        view.init(this, applicationVersion);
        UIUtils.setWindow(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Opening this form leaves the navigation tree path as it was.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * The same confirmation is shown whether or not the address belongs to a user. This method
     * only stores a token and never sends mail itself.
     */
    void resetPassword(String email) {
        if (userService.getUserByEmail(email) != null) {
            userService.addOrUpdateResetPasswordToken(email);
        }
        Notification.show(Messages.message("authentication.resetPassword.linkSentSuccessfully"));
    }

}
