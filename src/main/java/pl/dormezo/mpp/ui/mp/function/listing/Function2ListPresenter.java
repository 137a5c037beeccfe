/*
 * UI-scoped Spring presenter behind the "/functions" route; it backs Function2ListView, which it
 * creates lazily on the first permitted showView and then reuses. The view calls back into it for
 * paged rows and counts, fetched through FunctionDataProvider with the current profile code, for
 * filter choices (users, regions, tags) and for delete, import and rights checks. Navigation goes
 * out on the per-UI EventBus, while changes to functions are announced on EventBusGlobal with the
 * current user name and a work-session element change. Each lookup by function code goes through
 * PerspectiveProvider inside a session bound by WorkSessionBinder.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.function.details.FunctionEditPresenter;
import pl.dormezo.mpp.ui.mp.function.export.ExtractFunctionToFileProcessor;
import pl.dormezo.mpp.ui.mp.function.imports.FunctionImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.mpp.ui.mp.parameter.imports.ExtractImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@SpringComponent
@UIScope
@Navigateable("/functions")
public class Function2ListPresenter implements ShowablePresenter, FunctionExporter, FilterDataProvider {

    @Autowired
    private EventBus eventBus;
    @Autowired
    private MpService mpService;
    @Autowired
    private FunctionManager functionManager;
    @Autowired
    private ParameterFilterService parameterFilterService;
    @Autowired
    private RegionVersionSelectionService versionSelectionService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private TagAccessService categoryAuthService;
    @Autowired
    private CategoryManagementService categoryManagementService;
    @Autowired
    private WorkSessionBinder workSessionBindHelperService;
    @Autowired
    private UserManagementService userService;
    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private FilterSerializator filterSerializator;

    @Autowired
    private EventBusGlobal eventBusGlobal;

    @Autowired
    private MppFacade mpFacade;

    @Autowired
    private WorkingSet workingSet;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private FunctionImportFacade functionImportFacade;

    @Autowired
    private FunctionDataProvider dataProvider;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private ImportTagUtils importTagUtils;

    /**
     * Null until the first showView that passes the rights check.
     */
    private Function2ListView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        // Checked before the view exists, so a user without read rights never causes it to be
        // built; the navigation is marked forbidden instead.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }

        if (view == null) {
            view = new Function2ListView(this);
        }
        UIUtils.setMainContent(view);

        // Filters are cleared only when the show came from the menu, so other routes back to the
        // list keep the user's filters.
        if (fireFromMenu(parameters)) {
            view.clearFilters();
        }

        Object other = parameters.getOther();

        // A ParameterFilterDto in the parameters replaces the plain refresh with the filter it
        // carries.
        if (other instanceof ParameterFilterDto) {
            showCodesFilters((ParameterFilterDto) other);
        } else {
            view.refreshViewData();
        }
    }

    private void showCodesFilters(ParameterFilterDto filterDto) {
        // The filter is stored as serialized text; only its list of functions is handed to the
        // view.
        FunctionFilters activeFilter = filterSerializator.deserializeFun(filterDto.getFilter());
        view.updateFilter(activeFilter.getManyFunctions());
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters eventParameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    void showFunction(FunctionListingDto function) {
        // Opens the details presenter with the function's id, code and id again, in that order.
        eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(function.getId(), function.getCode(), function.getId())));
    }

    void createNewFunction() {
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class));
    }

    private boolean fireFromMenu(ShowEventParameters parameters) {
        // A null presenter class counts as not from the menu, whatever the flag says.
        return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
    }

    public FunctionDto getFunctionById(Integer paramId) {
        return mpService.getFunctionDefinitionFromDB(paramId);
    }

    void showImportWindow() {
        FunctionImporterProgressWindow progressWindow = new FunctionImporterProgressWindow(regionService,
                ImportResultHandlerGUI.wrap(status -> {
                    refreshListView();
                    eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                    eventBusGlobal.fireEvent(Event.newWSElementChange());
                }), functionImportFacade, guiStorage, importTagUtils);
        UI.getCurrent().addWindow(progressWindow);
    }

    /**
     * Each code is removed from the working set and resolved to an id one at a time, each lookup
     * in its own bound session; all ids then go to the manager in a single call. The notification
     * count is the size of the collection of codes passed in.
     */
    void deleteFunctions(Collection<String> functionCodes) {
        List<Integer> functionIds = new ArrayList<>(functionCodes.size());
        for (String functionCode : functionCodes) {
            workingSet.removeFunction(functionCode);
            functionIds.add(getFunctionId(functionCode));
        }
        functionManager.markFunctionsToDelete(functionIds);
        Notification.show(Messages.message("parametrization.functions.deletedNFunctions", functionCodes.size()));

        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    private Integer getFunctionId(String functionCode) {
        // Resolves the code in the current perspective and reads its id, inside a bound session.
        return workSessionBindHelperService.computeWithBoundSession(false, () -> perspectiveProvider.getFunction(functionCode).getId());
    }

    private void refreshListView() {
        view.refreshViewData();
    }

    CategoryManagementService getCategoryManagementService() {
        return categoryManagementService;
    }

    /**
     * Resolves every selected code to an id, gathers the categories of those functions and asks
     * the tag access service for write rights on all of them together.
     */
    boolean hasRightsFor(Collection<String> selectedFunctionCodes) {
        List<Integer> ids = new ArrayList<>(selectedFunctionCodes.size());
        for (String functionCode : selectedFunctionCodes) {
            ids.add(getFunctionId(functionCode));
        }
        List<TagDto> tags = categoryManagementService.findCategoriesByFunctionsIds(ids);
        return categoryAuthService.checkParWriteRight(tags);
    }

    boolean functionsWithRegion(List<Integer> selectedCheckBoxIds) {
        // True when the manager reports any of the given ids as having a region assigned; the
        // check runs inside a bound session.
        return workSessionBindHelperService.computeWithBoundSession(false, () -> functionManager.isAnyFunctionWithRegionAssign(selectedCheckBoxIds));
    }

    ReportToFileProcessor getExtractProcessor(List<Integer> selectedIds) {
        return new ExtractFunctionToFileProcessor(selectedIds, functionCacheManager);
    }

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    public void processBack() {
        // Fires back only when the event bus reports that back navigation is possible; otherwise
        // it does nothing.
        if (isNavigateBackPossible())
            eventBus.fireBack();
    }

    ExtractImportHandler getExtractImportHandler() {
        return new ExtractImportHandler(eventBus, filterSerializator, Function2ListPresenter.class, true);
    }

    WorkSessionBinder getWorkSessionBindHelperService() {
        return workSessionBindHelperService;
    }

    MppFacade getMppFacade() {
        return mpFacade;
    }

    /**
     * Looks at the working set's function codes, not at the grid's selection.
     */
    boolean noElementsSelected() {
        return workingSet.getFunctionCodes().isEmpty();
    }

    boolean hasRightsForTags(Set<TagDto> tags) {
        return categoryAuthService.checkParWriteRight(tags);
    }

    WorkingSet getWorkingSet() {
        return workingSet;
    }

    void removeFunctionIfNotInCurrentPerspective() {
        // One bound session covers the whole sweep, so every perspective lookup below shares it.
        workSessionBindHelperService.executeWithBoundSession(false, this::removeFunctionAndNotifyAction);
    }

    /**
     * The no-argument overload keeps codes the current perspective no longer resolves (null) and
     * hands each one to the single-argument overload below.
     */
    private void removeFunctionAndNotifyAction() {
        workingSet.getFunctionCodes().stream()
                .filter(functionCode -> perspectiveProvider.getFunction(functionCode) == null)
                .forEach(this::removeFunctionAndNotifyAction);
    }

    private void removeFunctionAndNotifyAction(String functionCode) {
        workingSet.removeFunction(functionCode);
        // Shown once per removed code, so n missing functions give n warnings.
        Notification.show(Messages.message("parametrization.functions.region.change"), Notification.Type.WARNING_MESSAGE);
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    @Override
    public Collection<String> getUsers() {
        return userService.getUsersToFilter();
    }

    @Override
    public Set<String> getRegions() {
        // Only the regions active for the current user's profile.
        return regionService.getUserActiveRegionsCodes(LoginHelper.getCurrentProfileCode());
    }

    @Override
    public Collection<TagDto> getTags() {
        return categoryManagementService.getAllActiveCategories();
    }

    /**
     * fetch and countAllEntries take the same filters and profile code, so the pages the grid
     * requests match the total it was given.
     */
    Collection<FunctionListingDto> fetch(int offset, int limit, List<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
        return dataProvider.fetch(offset, limit, sortOrders, filters, LoginHelper.getCurrentProfileCode());
    }

    Integer countAllEntries(Collection<PropertyFilterable<?>> filters) {
        return dataProvider.count(filters, LoginHelper.getCurrentProfileCode());
    }

    TagDto getTag(String name) {
        // Looks a tag up by name through the category service; the view uses it to turn a name
        // into a TagDto.
        return categoryManagementService.getByName(name);
    }

    public MpService getMpService() {
        return mpService;
    }

    public RegionVersionSelectionService getVersionSelectionService() {
        return versionSelectionService;
    }
}
