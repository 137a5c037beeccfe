/*
 * Presenter behind the function details screen. It turns view actions into service calls and UI
 * bus events that move between the function list, edit, details and global search screens. Rename,
 * refresh and the region check run with a work session bound, either directly through
 * SessionManager or through WorkSessionBinder. Function lookups, saves and suggestions pass the
 * profile code held in GuiStorage. The presenter registers on the UI EventBus at startup so it can
 * keep the shared tester value in step. It also acts as the clone, suggestion and region-detach
 * backend for the dialogs in this package.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.vaadin.aceeditor.AceTheme;

import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.OpenGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.function.FunctionRegionDetacher;
import pl.dormezo.mpp.mp.service.function.SupportedFunctionLanguageProvider;
import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.Suggester;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.function.FunctionTagService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.listing.FunctionListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.ParFunCloneService;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.mp.parametrization.rights.ParametrizationActiveTagProvider;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.ExistingFunctionProvider;
import pl.dormezo.mpp.ui.mp.util.ExistingGroupElementProvider;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.ui.search.global.GlobalSearchPresenter;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;
import pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider;
import pl.dormezo.mpp.util.ui.model.NotificationDto;

/**
 * UIScope gives one instance per Vaadin UI, so view, testerValue and openElementDto belong to a
 * single browser UI.
 */
@SpringComponent
@UIScope
public class CommonFunctionDetailsPresenter implements FunctionSaveThemePresenter, ExistingGroupElementProvider, FunctionExporter, RegionAttachDetachUtil.RegionDetachAction, SuggestionProvider, HyperonEventListener, ParFunCloneService {
    private static final Logger log = LoggerFactory.getLogger(CommonFunctionDetailsPresenter.class);
    @Autowired
    protected UserManagementService userManagementService;
    @Autowired
    EventBus eventBus;
    /**
     * The attached view. saveThemePreference and findUsages dereference it directly, while onEvent
     * tolerates null.
     */
    protected AbstractFunctionView view;

    @Autowired
    protected FunctionManager functionManager;
    @Autowired
    protected FunctionRegionDetacher regionDetacher;
    @Autowired
    protected PerspectiveProvider perspectiveProvider;
    @Autowired
    protected WorkSessionService workSessionService;
    @Autowired
    protected ExistingFunctionProvider getsExistingFunction;
    @Autowired
    protected MpService mpService;
    @Autowired
    protected MppFacade mppFacade;

    @Autowired
    private RegionVersionSelectionService versionSelectionService;
    @Autowired
    protected EventBusGlobal eventBusGlobal;
    @Autowired
    protected Suggester suggester;
    @Autowired
    protected WorkingSet workingSet;
    @Autowired
    protected FilterSerializator filterSerializator;
    @Autowired
    private ParameterFilterService parameterFilterService;
    @Autowired
    private HistoryDataProvider historyDataProvider;
    @Autowired
    protected ParametrizationActiveTagProvider parametrizationActiveTagProvider;

    @Autowired
    protected FunctionTagService tagService;
    @Autowired
    private TagAccessService tagAccessService;
    @Autowired
    private SupportedFunctionLanguageProvider languageProvider;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    protected WorkSessionBinder workSessionBinder;

    /**
     * Shared tester input. It is written by setTesterValue and by onEvent when a tester update
     * arrives on the bus.
     */
    private String testerValue;
    protected boolean archive;
    /**
     * Element shown in the details screen. getActiveId reads its active element id, so it must be
     * set before that call.
     */
    OpenElementDto openElementDto;

    /**
     * Holds at most one test invoker per function type, filled by setTestInvokers.
     */
    private Map<FunctionType, TestInvoker> testInvokers;

    /**
     * Spring injects every TestInvoker bean, and each is keyed by the type it reports.
     */
    @Autowired
    public void setTestInvokers(List<TestInvoker> invokers) {
        testInvokers = new EnumMap<>(FunctionType.class);
        for (TestInvoker invoker : invokers) {
            // put overwrites, so if two invokers report the same type, the one later in the list
            // wins.
            testInvokers.put(invoker.getType(), invoker);
        }
    }

    /**
     * Registration must happen before any event is fired, because onEvent only receives events
     * once this presenter is on the bus.
     */
    @PostConstruct
    void init() {
        eventBus.register(this);
    }

    @Secured("PAR_W")
    void editFunction(FunctionDto f) {
        log.debug("editFunction, fid={}, code={}", f.getId(), f.getCode());
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class, f));
    }

    /**
     * Fires the same edit-screen event as editFunction but without the PAR_W restriction.
     */
    void fetchFromHistory(FunctionDto f) {
        log.debug("fetchFromHistory, fid={}, code={}", f.getId(), f.getCode());
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class, f));
    }

    /**
     * Does nothing when the theme matches the view's last theme. Otherwise it repaints the editor
     * first and persists the choice only when a current user is present.
     */
    @Override
    public void saveThemePreference(AceTheme aceTheme) {
        if (view.getLastTheme() != aceTheme) {
            view.refreshTheme(aceTheme);
            UserRoleChecker.currentUser().ifPresent(details -> saveThemePreference(aceTheme, details));
        }
    }

    /**
     * Stores the theme's name() under RHINO_EDITOR_THEME, then refreshes the in-memory user
     * details with the returned user and its cache entry, so getUserThemePreference sees the new
     * value at once.
     */
    private void saveThemePreference(AceTheme aceTheme, MppUserDetails details) {
        SystemUser user = userManagementService.modifyOrCreateSystemUserPreference(
                details.getUsername(),
                "RHINO_EDITOR_THEME",
                aceTheme.name()
        );
        details.refresh(user, userManagementService.getUserCacheEntry(user.getLogin()));
    }

    /**
     * Delegates to the invoker that setTestInvokers registered for this type.
     */
    TestResult invokeTest(String body, FunctionType type) {
        return testInvokers.get(type).invoke(body);
    }


    /**
     * If there is no current user or no stored preference, this falls back to
     * EditorHelper.DEFAULT_ACE_THEME. The stored value is parsed with AceTheme.valueOf, which
     * matches the name() written by saveThemePreference.
     */
    AceTheme getUserThemePreference() {
        return UserRoleChecker.currentUser()
                .flatMap(details -> details.getPreference("RHINO_EDITOR_THEME"))
                .map(SystemUserPreference::getValue)
                .map(AceTheme::valueOf)
                .orElse(EditorHelper.DEFAULT_ACE_THEME);
    }


    /**
     * Marks the function for deletion, returns the UI to the list, notifies work-session listeners
     * and drops the code from the working set. It then announces the change with the current
     * user's name.
     */
    public void remove(FunctionDto function) {
        functionManager.markFunctionToDelete(function.getId());
        eventBus.fireEvent(Event.newShowEvent(FunctionListPresenter.class));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        workingSet.removeFunction(function.getCode());
        Notification.show(Messages.message("parametrization.functions.deletedOneFunction", function.getCode()));
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
    }


    /**
     * Builds two equality filters that select history entries with this code and type FUNCTION;
     * the capacity of 2 matches the two filters.
     */
    Collection<PropertyFilterable<?>> getHistoryFilters(String code) {
        Collection<PropertyFilterable<?>> filters = new ArrayList<>(2);
        filters.add(new EqualPropertyFilter<>("code", code));
        filters.add(new EqualPropertyFilter<>("type", MpElementType.FUNCTION.name()));
        return filters;
    }

    /**
     * The manager runs the rename inside its own session group. The finally block always fires the
     * work-session change and unbinds, even when a step throws.
     */
    void changeName(FunctionDto functionDto, String newValue) {
        log.debug("changeName called oldName={}, newName={}", functionDto.getName(), newValue);
        try {
            // The session is bound before any manager call, so the rename, the pin update and the
            // re-read all run against the same work session.
            WorkSession session = workSessionService.getWorkSession(true);
            SessionManager.bind(session);
            functionManager.changeName(functionDto.getId(), newValue, getCurrentProfileCode());
            // functionDto still holds the old name here, so the parameter pins are moved from it
            // to newValue.
            parameterFilterService.updateParametrizationPinName(functionDto.getName(), newValue);
            // The renamed function is looked up with newValue as its code in the current profile,
            // and its id then opens the details screen.
            FunctionDto newFunctionDto = perspectiveProvider.getFunction(newValue, getCurrentProfileCode());
            // The working set keeps its membership across the rename: the old code is swapped for
            // newValue only if it was present. For example, a set holding {A, B} becomes {B, X}
            // when A is renamed to X.
            if (workingSet.getFunctionCodes().contains(functionDto.getCode())) {
                workingSet.getFunctionCodes().remove(functionDto.getCode());
                workingSet.addFunction(newValue);
            }
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class,
                    new OpenElementDto(newFunctionDto.getId(), newFunctionDto.getCode(), newFunctionDto.getId())));
            Notification.show(Messages.message("parametrization.functions.nameChanged"));
            eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        } catch (Exception e) {
            // Any failure is logged and shown as an error notification carrying the exception
            // message. The finally block still runs afterwards.
            log.error("", e);
            Notification.show(Messages.message("parametrization.functions.nameChange.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
        } finally {
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            SessionManager.unbind();
        }
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Fires a back navigation only when the bus reports one is possible; otherwise nothing
     * happens.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    void refreshFunction(FunctionDto functionDto) {
        // Runs inside WorkSessionBinder with the flag false, re-reading the function by its code
        // for the current profile.
        workSessionBinder.executeWithBoundSession(false, () -> {
            String codeToCheck = functionDto.getCode();
            FunctionDto function = perspectiveProvider.getFunction(codeToCheck, getCurrentProfileCode());
            // A null result means the code is no longer found in the current profile, so the user
            // is sent to the list with a warning naming that code.
            if (function == null) {
                eventBus.fireEvent(Event.newShowEvent(
                        FunctionListPresenter.class,
                        new NotificationDto(
                                Messages.message("parametrization.functions.region.attach.version.not.available.in.view", codeToCheck),
                                Notification.Type.WARNING_MESSAGE)
                ));
            } else {
                eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class,
                        new OpenElementDto(function.getId(),
                                function.getCode(),
                                function.getId())));
            }

            // Fired in both branches so work-session listeners refresh either way.
            eventBus.fireEvent(Event.newWSElementChange());
        });
    }

    @Override
    public ExistenceStatus getStatus(String code) {
        return getsExistingFunction.getStatus(code);
    }

    /**
     * Requires openElementDto to be set before the call.
     */
    int getActiveId() {
        return openElementDto.getActiveElementId();
    }

    public FunctionDto getFunctionById(Integer id) {
        return mpService.getFunctionDefinitionFromDB(id);
    }

    boolean isWriteAccess(List<TagDto> categories) {
        return tagAccessService.checkParWriteRight(categories);
    }

    boolean hasRightsFor(List<Integer> ids) {
        return tagService.hasWriteAccess(ids);
    }

    /**
     * Checks whether any selected id has a region assignment. The check runs through
     * computeWithBoundSession with the same false flag used by refreshFunction.
     */
    boolean functionsWithRegion(List<Integer> selectedCheckBoxIds) {
        return workSessionBinder.computeWithBoundSession(false,
                () -> functionManager.isAnyFunctionWithRegionAssign(selectedCheckBoxIds));
    }

    /**
     * Detaches the region of the given function id through FunctionRegionDetacher and reports
     * progress to the listener.
     */
    @Override
    public void runRegionDetach(Integer id, ProcessProgressListener listener) {
        regionDetacher.detachRegion(id, null, listener);
    }

    /**
     * Suggestions are scoped to the current profile code.
     */
    @Override
    public List<RhinoSuggestion> getSuggestions(String word, String args, String code) {
        return suggester.getSuggestions(word, args, code, getCurrentProfileCode());
    }

    List<TagDto> getActiveTags() {
        return parametrizationActiveTagProvider.getActiveTags();
    }

    /**
     * Stores the value and then broadcasts it on the UI bus, so other registered listeners can
     * pick it up in onEvent.
     */
    void setTesterValue(String testerValue) {
        this.testerValue = testerValue;
        eventBus.fireEvent(Event.testerUpdate(testerValue));
    }

    /**
     * Handles only TESTER_UPDATE events: it copies their String parameter into testerValue and
     * refreshes the view's tester when a view is attached.
     */
    @Override
    public void onEvent(Event event) {
        if (event.getType() == Event.Type.TESTER_UPDATE) {
            testerValue = (String) event.getParameter();
            if (view != null) {
                view.updateTester();
            }
        }
    }

    /**
     * Saves the element as a function in the current profile. The id returned by
     * createOrUpdateFunction is used as both the element id and the active id when the details
     * screen reopens.
     */
    @Override
    public void saveClone(Trackable element, ProcessProgressListener listener) {
        int newId = functionManager.createOrUpdateFunction((FunctionDto) element, getCurrentProfileCode());
        // The global change event and the navigation run inside UIRepaintUtil.repaint.
        UIRepaintUtil.repaint(() -> {
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            eventBus.fireEvent(Event.newShowEvent(
                    FunctionDetailsPresenter.class,
                    new OpenElementDto(newId, element.getCode(), newId)
            ));
        });
    }

    /**
     * Opens global search preloaded with a search built from the currently bound function.
     */
    void findUsages() {
        eventBus.fireEvent(Event.newShowEvent(GlobalSearchPresenter.class,
                new OpenGlobalSearchDto(createGlobalSearchDto()))
        );
    }

    /**
     * Builds a like-search on the bound function's code using the basic category mapping; this
     * needs a view with a bound function.
     */
    private GlobalSearchDto createGlobalSearchDto() {
        return new GlobalSearchDto.Builder()
                .searchPhrase(view.getBoundedFunction().getCode())
                .likeSearch(true)
                .categoriesConfiguration(GlobalSearchUtil.BASIC_CONFIGURATION_MAPPING)
                .build();
    }

    List<FunctionType> getSupportedLanguages() {
        return languageProvider.getSupportedLanguages();
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public MppFacade getMppFacade() {
        return mppFacade;
    }

    public RegionVersionSelectionService getVersionSelectionService() {
        return versionSelectionService;
    }

    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    public HistoryDataProvider getHistoryDataProvider() {
        return historyDataProvider;
    }

    public String getTesterValue() {
        return testerValue;
    }

    public boolean isArchive() {
        return archive;
    }
}
