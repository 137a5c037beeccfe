/*
 * A UI-scoped Spring presenter that builds the main window and passes the view's user actions on
 * to the event bus and to services. On showView it stores the current profile code, creates a new
 * MainUIView, records the logged-in user name and then fires a show event for the organizer. It
 * receives callbacks from the work-session state manager, the per-UI event bus and the global
 * event bus. It registers with all three after construction and unregisters before destruction.
 * Bus events that change the view are run inside UI.access on the UI captured when the view was
 * built.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.hyperon.parameter.filter.SingleParameterFilter;
import pl.dormezo.mpp.configuration.security.UserNotLoggedException;
import pl.dormezo.mpp.configuration.security.saml.SAMLProperties;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionStateListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionStateManager;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.login.LoggedOutPresenter;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.organizer.OrganizerPresenter;
import pl.dormezo.mpp.ui.products.TopViewPresenter;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

@UIScope
@SpringComponent
public class MainPresenter implements ShowablePresenter, WorkSessionStateListener, HyperonEventListener {
    private static final Logger log = LoggerFactory.getLogger(MainPresenter.class);

    private MainUIView mainView;
    @Autowired
    private EventBus eventBus;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private WorkSessionStateManager sessionStateManager;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private BuildVersionLabel applicationVersion;
    @Autowired
    private DomainProfileService profileService;
    @Autowired
    private UserUtils userUtils;
    @Autowired
    private ConfigParamsService configParamsService;
    @Autowired
    private FilterSerializator filterSerializator;
    @Autowired(required = false)
    private SAMLProperties samlProperties;
    @Value("${authType:}")
    private String authType;
    @Value("${server.cas.logout}")
    private String casLogoutUrl;

    @Value("${mpp.gui.header.color:#a1c7e5}")
    private String headerColor;

    @Value("${mpp.exception.dialog.showStacktrace:false}")
    private boolean showStacktrace;

    @Value("${mpp.environment.id:#{null}}")
    private String mppEnvironmentId;

    /**
     * The user name captured in showView. Work-session and bus events are applied only when they
     * concern this user.
     */
    private String lastLoggedInAs;

    /**
     * The UI captured when the view is built. Event handlers use it to run view updates under this
     * UI's session lock.
     */
    private UI currentUI;

    /**
     * The same instance registers on both buses, so per-UI and global events both arrive at
     * onEvent.
     */
    @PostConstruct
    public void registerAsListeners() {
        sessionStateManager.registerStateListener(this);
        eventBus.register(this);
        eventBusGlobal.register(this);
    }

    /**
     * Mirrors every registration above, so a destroyed UI scope stops receiving callbacks.
     */
    @PreDestroy
    public void unregisterAsListener() {
        sessionStateManager.unregisterStateListener(this);
        eventBus.unregister(this);
        eventBusGlobal.unregister(this);
    }


    @Override
    public void showView(ShowEventParameters parameters) {
        // Steps run in this order: store the profile, build the view, remember the user, then show
        // the organizer as the initial content.
        guiStorage.setCurrentProfileCode(LoginHelper.getCurrentProfileCode());
        initMainUIVIew();
        lastLoggedInAs = LoginHelper.getCurrentUserName();
        eventBus.fireEvent(Event.newShowEvent(OrganizerPresenter.class));
    }

    private void initMainUIVIew() {
        mainView = new MainUIView();
        mainView.init(this, applicationVersion);
        UIUtils.setWindow(mainView);
        // Taken after setWindow, while still on the request thread where UI.getCurrent is set.
        currentUI = UI.getCurrent();
    }

    @Override
    public void workSessionUpdated(WorkSession workSession) {
        // Only local updates for the user who opened this UI refresh the header. A remote session,
        // or one for another user, is ignored. equals is called on the session's user name, so
        // that name must be non-null.
        if (workSession.getUserName().equals(lastLoggedInAs) && !workSession.isRemote()) {
            mainView.showWorkSessionInfo();

        }
    }

    @Override
    public void workSessionForceUpdate() {
        // Refreshes the header unconditionally. MainUIView's error handler also calls it after an
        // error.
        mainView.showWorkSessionInfo();
    }

    /**
     * Used by the view, for example on a logo click. The param travels inside the show event.
     */
    void showView(Class<? extends ShowablePresenter> presenterClass, Object param) {
        Event event = Event.newShowEvent(presenterClass, param);
        eventBus.fireEvent(event);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing the main layout leaves the breadcrumb tree path as it is.
        return UpdateTreeParameters.createUnchangedPath();
    }

    WorkSession getWorkSession() {
        // The result may be null, which isWorkSessionOpen guards against.
        return workSessionService.getWorkSession(false);
    }

    void logout() {
        cleanUp();
    }

    /**
     * The branch is picked by authType, case-insensitively. "cas" redirects to casLogoutUrl,
     * closes the UI and clears the security context. "saml" redirects to the SAML base URL plus
     * "/saml/logout", which needs the optional SAMLProperties bean to exist. Any other value,
     * including the empty default, shows LoggedOutPresenter through the bus.
     */
    private void cleanUp() {
        if (StringUtils.equalsIgnoreCase("cas", authType)) {
            UI.getCurrent().getPage().setLocation(casLogoutUrl);
            UI.getCurrent().close();
            SecurityContextHolder.clearContext();
        } else if (StringUtils.equalsIgnoreCase("saml", authType)) {
            UI.getCurrent().getPage().setLocation(samlProperties.getBaseUrl() + "/saml/logout");
        } else {
            getLogoutPageLocation();
        }
    }

    private void getLogoutPageLocation() {
        eventBus.fireEvent(Event.newShowEvent(LoggedOutPresenter.class));
    }

    String getLoginInfo() {
        // Throws UserNotLoggedException when no authenticated user is present.
        return UserRoleChecker.currentUser().map(MppUserDetails::getUsername).orElseThrow(UserNotLoggedException::new);
    }

    SystemUser getCurrentUser() {
        return UserRoleChecker.currentUser().map(MppUserDetails::getUser).orElseThrow(UserNotLoggedException::new);
    }

    /**
     * The preference is persisted and stored in GuiStorage before TopViewPresenter is shown.
     */
    void setProfilePreference(String profile) {
        log.debug("Profile chosen: {}", profile);
        userUtils.updateCurrentUserPreferredProfile(profile);
        guiStorage.setCurrentProfileCode(profile);
        eventBus.fireEvent(Event.newShowEvent(TopViewPresenter.class));
    }

    List<DomainProfileDto> getAllProfiles() {
        return profileService.getAll();
    }

    boolean isGravatarDisplayingActive() {
        return configParamsService.isGravatarDisplayingActive();
    }

    void showViewFromMenu(Class<? extends ShowablePresenter> presenter) {
        eventBus.fireEvent(Event.newShowFromMenu(presenter));
    }

    void goBack() {
        // Back is fired only when the bus reports that back navigation is available.
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }


    private boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    boolean isWorkSessionOpen() {
        // Open means a session exists and its status is OPEN. Each getWorkSession call goes to the
        // service.
        return getWorkSession() != null && getWorkSession().getStatus() == WorkSessionStatus.OPEN;
    }

    /**
     * Keeps only the single-parameter part of the deserialized filter.
     */
    SingleParameterFilter deserializeParam(String filterValue) {
        return filterSerializator.deserializeParam(filterValue).getSingleParameter();
    }

    FunctionFilters deserializeFunction(String filterValue) {
        return filterSerializator.deserializeFun(filterValue);
    }


    @Override
    public void onEvent(Event event) {
        // For these event types the parameter is a user name cast to String. StringUtils compares
        // it case-insensitively and treats null without throwing.
        if((event.getType() == Event.Type.WORKSESSION_ELEMENT_CHANGE) && StringUtils.equalsIgnoreCase(
            lastLoggedInAs, (String) event.getParameter())) {
            currentUI.access(this::workSessionForceUpdate);
        }else if((event.getType() == Event.Type.NEW_RECENT) && StringUtils.equalsIgnoreCase(
            lastLoggedInAs, (String) event.getParameter())) {
            currentUI.access(() -> mainView.reloadRecent());
        }else if ((event.getType() == Event.Type.REFRESH_LICENSE) && Objects.nonNull(currentUI)){
            currentUI.access(() -> mainView.refreshLicense(applicationVersion));
        }

    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Defaults to #a1c7e5. The view's setSkin reads this value.
     */
    public String getHeaderColor() {
        return headerColor;
    }

    /**
     * Defaults to false. When true, the error dialog includes the root cause and the full stack
     * trace.
     */
    public boolean isShowStacktrace() {
        return showStacktrace;
    }

    public String getMppEnvironmentId() {
        return mppEnvironmentId;
    }
}
