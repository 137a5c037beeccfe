/*
 * Backs ParameterView, the parameter listing, as a Spring bean scoped to one Vaadin UI and reached
 * through the "/parameters" navigation path. showView checks read rights, creates the view once
 * and reuses it, and refreshes it. It then acts on any payload carried by the show event: it opens
 * a parameter's details, narrows the filter or shows a notification. The view calls back here to
 * page and count rows through ParameterDataProvider, to navigate on the event bus, to check tag
 * write rights and to act on the working set of selected parameters. Import and delete are
 * followed by a parFunChanged event and a work-session element change event on the global bus.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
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
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.export.ExtractParametersToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.mpp.ui.mp.parameter.imports.ExtractImportHandler;
import pl.dormezo.mpp.ui.mp.parameter.imports.MassParameterServiceProvider;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;
import pl.dormezo.mpp.util.ui.model.NotificationDto;

@SpringComponent
@UIScope
@Navigateable("/parameters")
public class ParameterPresenter implements ShowablePresenter, FilterDataProvider {
    private static final Logger log = LoggerFactory.getLogger(ParameterPresenter.class);

    @Autowired
    private MpService mpService;
    @Autowired
    private ParameterFilterService parameterFilterService;
    @Autowired
    private FilterSerializator filterSerializator;
    @Autowired
    private EventBus eventBus;
    @Autowired
    private RegionVersionSelectionService versionSelectionService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private ParameterManager parameterManager;
    @Autowired
    private ParameterExcelImportService excelImportService;
    @Autowired
    private CategoryManagementService categoryManagementService;
    @Autowired
    private TagAccessService categoryAuthService;
    @Autowired
    private WorkSessionBinder workSessionBindHelperService;
    @Autowired
    private UserManagementService userService;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private MppFacade mppFacade;
    @Autowired
    private WorkingSet workingSet;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private ParameterImportFacade parameterImportFacade;
    @Autowired
    private ParameterDataProvider dataProvider;
    @Autowired
    private MassParameterServiceProvider massParameterServiceProvider;

    /**
     * Created on the first showView call. The same instance is shown on every later visit within
     * this UI.
     */
    private ParameterView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        // The rights check comes first. On failure a warning is shown and navigation is marked
        // forbidden before any view is created or shown.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        if (view == null) {
            view = new ParameterView(this);
        }

        UIUtils.setMainContent(view);

        // Filters are cleared only for navigation started from the menu. This happens before
        // refreshData, so the refresh already uses the cleared filters; other navigation keeps the
        // current filters.
        if (isFiredFromMenu(parameters)) {
            view.clearFilters();
        }

        view.refreshData();

        // The payload is handled after the refresh, so any filter it carries is applied to a view
        // that is already showing.
        resolveExtraData(parameters.getOther());
    }

    private boolean isFiredFromMenu(ShowEventParameters parameters) {
        return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
    }

    private void resolveExtraData(Object other) {
        // A null or unrecognised payload matches neither instanceof test and is ignored.
        if (other instanceof ParameterFilterDto) {
            showParameterFiltered((ParameterFilterDto) other);
        } else if (other instanceof NotificationDto) {
            showNotification((NotificationDto) other);
        }
    }

    void addNewParam() {
        log.debug("Adding new parameter");
        // The (Object) cast makes the null payload pass as a single Object argument rather than an
        // untyped null.
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, (Object) null));
    }

    private void showParameterFiltered(ParameterFilterDto filterDto) {
        ParameterFilters activeFilter = filterSerializator.deserializeParam(filterDto.getFilter());
        // A filter naming one parameter drops the last history entry and opens that parameter's
        // details directly. A filter naming several parameters only updates the listing's filter.
        if (activeFilter.getSingleParameter() != null) {
            eventBus.removeLastHistory();
            eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, filterDto));
        } else {
            view.updateFilter(activeFilter.getManyParameters());
        }
    }

    private void showNotification(NotificationDto notification) {
        Notification.show(notification.getCaption(), notification.getType());
    }

    @Override
    public Collection<String> getUsers() {
        return userService.getUsersToFilter();
    }

    @Override
    public Set<String> getRegions() {
        // Region codes are limited to those active for the current login profile.
        return regionService.getUserActiveRegionsCodes(LoginHelper.getCurrentProfileCode());
    }

    @Override
    public Collection<TagDto> getTags() {
        return categoryManagementService.getAllActiveCategories();
    }

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public MpService getMpService() {
        return mpService;
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // The navigation tree path is left unchanged when this view is shown.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /* -------------------------
     *  Buisness methods
     *  ________________________
     */

    void showImportWindow() {
        // The profile code is read when the window opens, but the callback reads the current user
        // name only when the import reports its result. On that result the listing is refreshed
        // and both global change events are fired.
        ParameterImporterProgressWindow importProgress = new ParameterImporterProgressWindow(
                ImportResultHandlerGUI.wrap(status -> {
                    refreshListView();
                    eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                    eventBusGlobal.fireEvent(Event.newWSElementChange());
                }), massParameterServiceProvider, LoginHelper.getCurrentProfileCode());
        UI.getCurrent().addWindow(importProgress);
    }

    void deleteParameters(Collection<String> selectedCodes) {
        log.debug("enter deleteParameters: {}", selectedCodes);
        // howMany counts loop passes, so it equals the number of codes given, duplicates included.
        // With an empty collection nothing is marked, yet both events still fire and the message
        // reports zero.
        int howMany = 0;
        for (String parameterCode : selectedCodes) {
            howMany++;
            // Each code is resolved to an id, marked for deletion under the current profile and
            // dropped from the working set. If any call throws, codes already processed stay
            // marked and no event or message follows.
            parameterManager.markParameterToDelete(getParameterId(parameterCode), LoginHelper.getCurrentProfileCode());
            workingSet.removeParameter(parameterCode);
        }

        // The events fire once after the loop, not once per parameter.
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        String msg = Messages.message("parametrization.parameters.deletedNParameters", howMany);
        Notification.show(msg);

    }

    private int getParameterId(String parameterCode) {
        // The perspective lookup runs inside a bound work session and takes the id of the
        // parameter the current perspective holds for this code.
        return workSessionBindHelperService.computeWithBoundSession(false, () -> perspectiveProvider.getParameter(parameterCode).getId());
    }

    ExcelParameterToFileProcessor getExcelParameterToFileProcessor() {
        // Built from the working set's parameter ids at the time of the call, so the export covers
        // the parameters currently selected.
        return new ExcelParameterToFileProcessor(workingSet.getParameterIds(), mpService);
    }

    private void refreshListView() {
        view.refreshData();
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    public void processBack() {
        // Back navigation is fired only when the event bus reports it is possible; otherwise the
        // call does nothing.
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    boolean hasRightsForCategoriesFor(List<Integer> selectedIds) {
        // Write right is checked against the tags attached to the given parameter ids, not against
        // the parameters themselves.
        List<TagDto> categories = categoryManagementService.findCategoriesByParametersIds(selectedIds);
        return categoryAuthService.checkParWriteRight(categories);
    }

    boolean hasRightsForTags(Collection<TagDto> tags) {
        return categoryAuthService.checkParWriteRight(tags);
    }

    public boolean isWriteAccess() {
        // The raw List cast gives the null argument a type for overload resolution.
        return categoryAuthService.checkParWriteRight((List) null);
    }

    boolean parametersWithRegion(List<Integer> selectedCheckBoxIds) {
        // Like getParameterId, this query runs inside a bound work session.
        return workSessionBindHelperService.computeWithBoundSession(false, () -> parameterManager.isAnyParameterWithRegionAssign(selectedCheckBoxIds));
    }

    ReportToFileProcessor getExcelExtractParameterToFileProcessor() {
        return new ExtractParametersToFileProcessor(workingSet.getParameterIds(), parameterManager, mpService);
    }

    ExtractImportHandler getExtractImportHandler() {
        return new ExtractImportHandler(eventBus, this.filterSerializator, ParameterPresenter.class, false);
    }

    public List<String> getLevels() {
        return mpService.getInputLevels(LoginHelper.getCurrentProfileCode());
    }

    WorkSessionBinder getWorkSessionBindHelperService() {
        return workSessionBindHelperService;
    }

    CategoryManagementService getCategoryManagementService() {
        return categoryManagementService;
    }

    MppFacade getMppFacade() {
        return mppFacade;
    }

    public ParameterManager getParameterManager() {
        return parameterManager;
    }

    void showParameter(ParameterListingDto selectedItem) {
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
                new OpenElementDto(selectedItem.getId(), selectedItem.getCode(), selectedItem.getId())));
    }

    WorkingSet getWorkingSet() {
        return workingSet;
    }

    void removeParameterIfNotInCurrentPerspective() {
        // Drops from the working set each selected parameter that the current perspective no
        // longer contains. The lookups run inside a bound work session.
        workSessionBindHelperService.executeWithBoundSession(false, this::removeParameterAndNotifyAction);
    }

    private void removeParameterAndNotifyAction() {
        workingSet.getParameterCodes().stream()
                .filter(parameterCode -> perspectiveProvider.getParameter(parameterCode) == null)
                .forEach(this::removeParameterAndNotify);
    }

    private void removeParameterAndNotify(String functionCode) {
        workingSet.removeParameter(functionCode);
        // One warning is shown per removed parameter, so removing three codes shows it three
        // times.
        Notification.show(Messages.message("parametrization.parameters.region.change"),
                Notification.Type.WARNING_MESSAGE);
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    boolean noElementsSelected() {
        return workingSet.getParameterCodes().isEmpty();
    }

    TagDto getTag(String code) {
        // The given code is looked up as a tag name.
        return categoryManagementService.getByName(code);
    }

    /**
     * Lazy-loading callbacks for the view. fetch and countAllEntries both scope the query with the
     * current profile code, so for the same filters the count and the fetched pages cover the same
     * rows.
     */
    Collection<ParameterListingDto> fetch(int offset, int limit, List<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
        return dataProvider.fetch(offset, limit, sortOrders, filters, LoginHelper.getCurrentProfileCode());
    }

    Integer countAllEntries(Collection<PropertyFilterable<?>> filters) {
        return dataProvider.count(filters, LoginHelper.getCurrentProfileCode());
    }

    public RegionVersionSelectionService getVersionSelectionService() {
        return versionSelectionService;
    }
}
