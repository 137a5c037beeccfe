/*
 * Acts as the Vaadin entry point for every path: on init it picks the first screen from the
 * request and the configured login mode, and later it swaps the main content on demand. init
 * checks the reset-password path, the logged-out path, automatic login, CAS, SAML and finally the
 * login form, in that order, and the first match wins. Every screen except the logged-out page is
 * opened by registering the navigation controller on the event bus and firing a show event for a
 * presenter class.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Title;
import com.vaadin.annotations.Widgetset;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.VaadinRequest;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.vaadin.jonatan.contexthelp.ContextHelp;

import pl.dormezo.hyperon.common.security.AuthResult;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.configuration.security.cas.CasAuthenticator;
import pl.dormezo.mpp.configuration.security.saml.SAMLAuthorizationManager;
import pl.dormezo.mpp.configuration.security.saml.SAMLProperties;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.NavigationController;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.layout.login.LoggedOutView;
import pl.dormezo.mpp.ui.layout.login.LoginPresenter;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.resetpassword.ResetPasswordPresenter;
import pl.dormezo.mpp.ui.resetpassword.SetNewPasswordPresenter;
import pl.dormezo.mpp.ui.security.AccessGateway;

/**
 * This UI is the application entry point. A UI may either represent a browser window
 * (or tab) or some part of an HTML page where a Vaadin application is embedded.
 * <p>
 * The UI is initialized using {@link #init(VaadinRequest)}. This method is intended to be
 * overridden to add component to the user interface and initialize non-component functionality.
 */
@Title(UITheme.APPLICATION_TITLE)
@Theme(UITheme.THEME_NAME)
@SpringUI(path = "/*")
@StyleSheet({"https://fonts.googleapis.com/css?family=Open+Sans:300,400,600,700&amp;subset=latin-ext"})
@Widgetset("pl.dormezo.mpp.widgetset.HyperonWidgetSet")
public class UIViewImpl extends UI implements UIView {

    private static final Logger log = LoggerFactory.getLogger(UIViewImpl.class);

    private static final long serialVersionUID = -5326935536795816137L;

    private final ContextHelp contextHelp = new ContextHelp();

    // Injected beans are transient so they stay out of the UI state that Vaadin serializes with
    // the session.
    @Autowired
    private transient EventBus eventBus;

    @Autowired
    private transient ObjectFactory<LoggedOutView> loggedOutView;

    // These optional beans may be null; they are dereferenced only in the CAS or SAML branch of
    // init, so the matching beans must exist whenever authType selects that mode.
    @Autowired(required = false)
    private transient CasAuthenticator casAuthenticator;

    @Autowired
    private transient AccessGateway accessGateway;

    @Autowired
    private transient NavigationController navigationController;

    @Autowired(required = false)
    private transient SAMLAuthorizationManager samlAuthorizationManager;

    @Autowired(required = false)
    private transient SAMLProperties samlProperties;

    // Defaults to an empty string, which matches neither cas nor saml and so leads to the login
    // form.
    @Value("${authType:}")
    private String authType;

    @Value("${mpp.authentication.autologin:false}")
    private boolean autologin;

    @Override
    public void setMainContent(Component newComponent) {
        setContent(newComponent);
        newComponent.setSizeFull();
    }

    @Override
    public Component getMainContent() {
        return super.getContent();
    }

    @Override
    protected void init(VaadinRequest vaadinRequest) {

        contextHelp.extend(this);

        // The handler is installed before any branch runs, so failures while building the first
        // screen are already handled.
        setErrorHandler();

        // The comparison is exact and case-sensitive against the path after the UI mapping.
        if ("/resetPassword".equals(vaadinRequest.getPathInfo())) {
            showResetPasswordView(vaadinRequest);
        } else if ("/loggedOut".equals(vaadinRequest.getPathInfo())) {
            showLoggedOutView();
        } else if (autologin) {
            autoLoginUser();
        } else if (StringUtils.equalsIgnoreCase("cas", authType)) {
            // The main screen is shown only when authenticate returns true and the redirect check
            // returns false; in any other case init adds no content.
            if (casAuthenticator.authenticate(vaadinRequest)) {
                if (!casAuthenticator.redirectToHomePageIfCasTicketInParameters(vaadinRequest)) {
                    showInitView(eventBus, MainPresenter.class, null);
                }
            }
        } else if (StringUtils.equalsIgnoreCase("saml", authType)) {
            handleSAML();
        } else {
            showInitView(eventBus, LoginPresenter.class, null);
        }
    }

    private void handleSAML() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous token means no user is authenticated yet, so the browser is sent to the
        // configured base URL plus /saml/login.
        if (authentication instanceof AnonymousAuthenticationToken) {
            // redirect to saml-login page
            UI.getCurrent().getPage().setLocation(samlProperties.getBaseUrl() + "/saml/login");
        } else {
            boolean isAuthorized = samlAuthorizationManager.authorize(authentication);
            // On refusal the security context is cleared, so the next request starts
            // unauthenticated instead of reusing the rejected authentication.
            if (isAuthorized) {
                // redirect to application home page
                showInitView(eventBus, MainPresenter.class, null);
            } else {
                // clear security context and render danger alert
                SecurityContextHolder.clearContext();
                Notification.show(Messages.message("authentication.accessDenied"), Notification.Type.ERROR_MESSAGE);
            }
        }
    }

    private void autoLoginUser() {
        // Signs in as the system user without a password; on failure only a notification is shown
        // and the UI gets no content.
        AuthResult authResult = accessGateway.authenticateOmittingPassword(LoginHelper.getSystemUsername());
        if (authResult.isSuccess()) {
            showInitView(eventBus, MainPresenter.class, null);
        } else {
            Notification.show(Messages.message("authentication.accessDenied"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void showLoggedOutView() {
        // Unlike setMainContent, this sets the view directly and sizes the UI itself, not the
        // view, to full.
        LoggedOutView view = loggedOutView.getObject();
        setContent(view);
        setSizeFull();
    }

    private void showResetPasswordView(VaadinRequest vaadinRequest) {
        // An absent or empty token opens the request form; a non-empty one, e.g. token=abc, is
        // passed on to the set-new-password presenter.
        if (StringUtils.isEmpty(vaadinRequest.getParameter("token"))) {
            showInitView(eventBus, ResetPasswordPresenter.class, null);
        } else {
            String token = vaadinRequest.getParameter("token");
            showInitView(eventBus, SetNewPasswordPresenter.class, token);
        }
    }

    private void setErrorHandler() {
        this.setErrorHandler(new DefaultErrorHandler() {
            private static final long serialVersionUID = -6353388845325205430L;

            @Override
            public void error(com.vaadin.server.ErrorEvent event) {
                // Walks the cause chain and resolves only the innermost throwable: a
                // RuntimeException wrapping an AccessDeniedException shows the access
                // notification, while an AccessDeniedException wrapping another exception is
                // logged as unexpected.
                for (Throwable t = event.getThrowable(); t != null; t = t.getCause()) {
                    if (t.getCause() == null) {
                        resolveErrorEvent(event, t);
                    }
                }
            }

            private void resolveErrorEvent(com.vaadin.server.ErrorEvent event, Throwable t) {
                if (t instanceof AccessDeniedException) {
                    Notification.show(Messages.message("authentication.accessDenied.notAuthorized"),
                            Notification.Type.ERROR_MESSAGE);
                } else {
                    // The outer throwable is logged so the whole chain appears in the log, then
                    // the default handling runs.
                    UIViewImpl.log.error("Unexpected exception", event.getThrowable());
                    super.error(event);
                }
            }
        });
    }

    private void showInitView(EventBus eventBus, Class<? extends ShowablePresenter> presenterClass, Object parameter) {
        // Registering before firing lets the navigation controller receive this first show event.
        eventBus.register(navigationController);
        eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(presenterClass, parameter));
    }

    @Override
    public void close() {
        log.info("closing ui...");
        super.close();
    }

    public static ContextHelp getContextHelp() {
        // Requires a current UI of this class on the calling thread; otherwise the cast or the
        // dereference fails.
        return ((UIViewImpl) UIViewImpl.getCurrent()).contextHelp;
    }
}
