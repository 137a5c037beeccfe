/*
 * UI-scoped presenter that, when shown, clears the security context and builds a logged-out view
 * from the factory. It then puts that view in the window with the application version label. The
 * tree path is left unchanged.
 */
package pl.dormezo.mpp.ui.layout.login;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Shows the logged-out page after the user logs out of the form login.
 */
@UIScope
@SpringComponent
public class LoggedOutPresenter extends AbstractStartPresenter {

    private final ObjectFactory<LoggedOutView> loggedOutView;

    public LoggedOutPresenter(ObjectFactory<LoggedOutView> loggedOutView) {
        this.loggedOutView = loggedOutView;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Cleared before the view is built, so nothing after this point sees the previous
        // authentication in this context.
        SecurityContextHolder.clearContext();
        // The view is fetched from the factory on each show rather than injected once.
        LoggedOutView view = loggedOutView.getObject();
        view.init(this, applicationVersion);
        UIUtils.setWindow(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }
}
