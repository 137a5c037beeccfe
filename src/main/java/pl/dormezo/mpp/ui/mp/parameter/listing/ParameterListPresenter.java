/*
 * Drives the parameter listing screen. On show it checks read rights, builds one view on the first
 * visit and reuses it afterwards, refreshes it, and then applies any extra payload the show event
 * carries: a filter, a notification or a tag. The view calls back into the package-private methods
 * here to fetch and count pages, delete, import, export and manage tags, and each call is scoped
 * to the current profile code from GuiStorage. Changes made here are announced on the global bus
 * as parameter/function and work-session element changes so other screens can react. Lookups that
 * need it run inside a bound work session via WorkSessionBinder.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.MissingTagException;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.tag.param.ParamTagService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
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
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.export.ExtractParametersToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.imports.ExtractImportHandler;
import pl.dormezo.mpp.ui.mp.parameter.imports.MassParameterServiceProvider;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.ui.tag.manager.SetTagFacade;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;
import pl.dormezo.mpp.util.ui.model.NotificationDto;

/**
 * Parameter mode's main presenter - responsible for displaying parameter
 * list and parameters filtering.
 */
@SpringComponent
@UIScope
@Navigateable("/parameters")
public class ParameterListPresenter implements ShowablePresenter, FilterDataProvider {


    private static final Logger log = LoggerFactory.getLogger(ParameterListPresenter.class);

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
    private TagService tagService;
    @Autowired
    private SetTagFacade setTagFacade;
    @Autowired
    private ParamTagService paramTagService;
    @Autowired
    private WorkSessionBinder workSessionBinder;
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
    private ParameterDataProvider dataProvider;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private MassParameterServiceProvider massParameterServiceProvider;
    private ParameterListView view;


    /**
     * Enter the view.
     */
    @Override
    public void showView(ShowEventParameters parameters) {
        // Without any parameter read right the user gets a warning and navigation is marked
        // forbidden, so the view is never created, shown or refreshed.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"),
                    Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        // The view is created once for this UI-scoped presenter and kept, so later visits reuse
        // the same instance and its filter state.
        if (view == null) {
            view = new ParameterListView(this);
        }
        UIUtils.setMainContent(view);
        // Filters are cleared only when the event has a presenter class and is flagged as fired
        // from the menu; any other entry keeps the earlier filters.
        if (isFiredFromMenu(parameters)) {
            view.clearFilters();
        }
        view.refreshDataAndWorkingSet();

        // When the current profile has a default tag, it replaces the event's other payload, so a
        // filter or notification passed in is not applied and the list is filtered by that tag
        // instead.
        Optional<TagDto> possibleTagToFilter = tagService.findDefaultTagToFilterParameters(guiStorage.getCurrentProfileCode());
        possibleTagToFilter.ifPresent(parameters::setOther);

        resolveExtraData(parameters.getOther());
    }

    private boolean isFiredFromMenu(ShowEventParameters parameters) {
        return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
    }

    /**
     * Dispatches on the runtime type of the payload; null or any other type does nothing. The tag
     * branch relies on view having been set by showView.
     */
    private void resolveExtraData(Object other) {
        if (other instanceof ParameterFilterDto) {
            showParameterFiltered((ParameterFilterDto) other);
        } else if (other instanceof NotificationDto) {
            showNotification((NotificationDto) other);
        } else if (other instanceof TagDto) {
            view.filterByTag((TagDto) other);
        }
    }


    /**
     * Show view of new parameter adding process.
     */
    void addNewParam() {
        log.debug("Adding new parameter");
        // A show event with a null payload opens the details presenter for a new parameter rather
        // than an existing one.
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, (Object) null));
    }

    /**
     * A filter that names a single parameter opens that parameter's details and removes the last
     * history entry first. Otherwise only the many-parameters part of the filter is applied to the
     * list.
     */
    private void showParameterFiltered(ParameterFilterDto filterDto) {
        ParameterFilters activeFilter = filterSerializator.deserializeParam(filterDto.getFilter());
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
        // Supplies the user choices for the filter controls.
        return userService.getUsersToFilter();
    }

    @Override
    public Set<String> getRegions() {
        // Only the user's active region codes for the current profile are offered as filter
        // choices.
        return regionService.getUserActiveRegionsCodes(getCurrentProfileCode());
    }

    @Override
    public Collection<TagDto> getTags() {
        return tagService.getAllActiveTags();
    }

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    /**
     * Returns an unchanged path, so showing this list leaves the navigation tree as it is.
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * Import parameters
     */
    void showImportWindow() {
        // The GUI-wrapped result handler refreshes the list and announces parameter and
        // work-session changes when the import reports its status; the window itself is opened on
        // the current UI.
        ParameterImporterProgressWindow importProgress = new ParameterImporterProgressWindow(
                ImportResultHandlerGUI.wrap(status -> {
                    refreshListView();
                    eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                    eventBusGlobal.fireEvent(Event.newWSElementChange());
                }),
                massParameterServiceProvider, getCurrentProfileCode());

        UI.getCurrent().addWindow(importProgress);
    }

    /**
     * Each code is marked for deletion in the current profile and removed from the working set.
     * The count shown is the number of codes given, e.g. three codes put 3 into the message. Both
     * events fire once after the loop, even for empty input, which reports 0.
     */
    void deleteParameters(Collection<String> selectedCodes) {
        log.debug("enter deleteParameters: {}", selectedCodes);

        int howMany = 0;
        for (String parameterCode : selectedCodes) {
            howMany++;
            parameterManager.markParameterToDelete(getParameterId(parameterCode), getCurrentProfileCode());
            workingSet.removeParameter(parameterCode);
        }
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        eventBusGlobal.fireEvent(Event.newWSElementChange());

        String msg = Messages.message("parametrization.parameters.deletedNParameters", howMany);
        Notification.show(msg);
    }

    /**
     * Looks the code up in the current profile's perspective inside a bound work session and
     * returns its id; the id is needed by markParameterToDelete.
     */
    private int getParameterId(String parameterCode) {
        return workSessionBinder.computeWithBoundSession(false,
                () -> perspectiveProvider.getParameter(parameterCode, guiStorage.getCurrentProfileCode()).getId());
    }

    ExcelParameterToFileProcessor getExcelParameterToFileProcessor() {
        // The export covers only the parameters currently held in the working set, not the whole
        // filtered list.
        return new ExcelParameterToFileProcessor(workingSet.getParameterIds(), mpService);
    }

    private void refreshListView() {
        view.refreshData();
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Does nothing when the event bus reports that back navigation is not possible.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    boolean hasRightsForTagsFor(List<Integer> selectedIds) {
        // Checks write access for the parameters with the given ids, which decides whether tags
        // may be set on them.
        return paramTagService.hasWriteAccess(selectedIds);
    }

    boolean hasRightsForTags(Collection<TagDto> tags) {
        // Same check, but for the given tags rather than for parameters.
        return paramTagService.hasWriteAccess(tags);
    }

    boolean isWriteAccess() {
        // The null is cast to select the Collection<TagDto> overload over the List<Integer>
        // one. A bare null would not compile.
        return paramTagService.hasWriteAccess((Collection<TagDto>) null);
    }

    /**
     * True when any of the given parameter ids has a region assigned; the check runs inside a
     * bound work session.
     */
    boolean parametersWithRegion(List<Integer> selectedCheckBoxIds) {
        return workSessionBinder.computeWithBoundSession(false,
                () -> parameterManager.isAnyParameterWithRegionAssign(selectedCheckBoxIds));
    }

    ReportToFileProcessor getExcelExtractParameterToFileProcessor() {
        // Like the Excel export, this one takes its ids from the working set.
        return new ExtractParametersToFileProcessor(workingSet.getParameterIds(), parameterManager, mpService);
    }

    ExtractImportHandler getExtractImportHandler() {
        return new ExtractImportHandler(eventBus, filterSerializator, ParameterListPresenter.class, false);
    }

    public List<String> getLevels() {
        return mpService.getInputLevels(getCurrentProfileCode());
    }

    int detachRegion(ProcessProgressListener listener) {
        // Detaches regions from every parameter in the working set and reports progress to the
        // listener; the returned int is passed through from the facade.
        return mppFacade.detachRegionFromParameters(getWorkingSet().getParameterIds(), listener, getCurrentProfileCode());
    }

    void showParameter(ParameterListingDto selectedItem) {
        // The selected row's id fills both id arguments of OpenElementDto, with its code between
        // them.
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
                new OpenElementDto(selectedItem.getId(), selectedItem.getCode(), selectedItem.getId())));
    }

    void removeParameterIfNotInCurrentPerspective() {
        // Drops from the working set each parameter that the current profile's perspective returns
        // null for; the lookup runs inside a bound work session.
        workSessionBinder.executeWithBoundSession(false, this::removeParameterAndNotifyAction);
    }

    private void removeParameterAndNotifyAction() {
        workingSet.getParameterCodes()
                .stream()
                .filter(parameterCode -> perspectiveProvider.getParameter(parameterCode, guiStorage.getCurrentProfileCode()) == null)
                .forEach(this::removeParameterAndNotify);
    }

    /**
     * Called once per dropped code, so a warning is shown for each parameter removed.
     */
    private void removeParameterAndNotify(String functionCode) {
        workingSet.removeParameter(functionCode);
        Notification.show(Messages.message("parametrization.parameters.region.change"),
                Notification.Type.WARNING_MESSAGE);
    }

    boolean noElementsSelected() {
        // True when the working set holds no parameter codes.
        return workingSet.getParameterCodes().isEmpty();
    }

    TagDto getTag(String code) {
        // Throws MissingTagException when no tag has the code, rather than returning null.
        return tagService.get(code).orElseThrow(() -> new MissingTagException(code));
    }

    /**
     * Serves one page for the view's lazy loading; offset, limit, sort orders and filters are
     * passed unchanged to the data provider together with the current profile code.
     */
    Collection<ParameterListingDto> fetch(int offset,
                                          int limit,
                                          List<QuerySortOrder> sortOrders,
                                          Collection<PropertyFilterable<?>> filters) {
        return dataProvider.fetch(offset, limit, sortOrders, filters, getCurrentProfileCode());
    }

    /**
     * Must receive the same filters as fetch so the total matches the pages it returns.
     */
    Integer countAllEntries(Collection<PropertyFilterable<?>> filters) {
        return dataProvider.count(filters, getCurrentProfileCode());
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    void refreshWorkSession() {
        // Only announces a work-session element change; the list itself is not reloaded here.
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    public MpService getMpService() {
        return mpService;
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    public RegionVersionSelectionService getVersionSelectionService() {
        return versionSelectionService;
    }

    public ParameterManager getParameterManager() {
        return parameterManager;
    }

    public SetTagFacade getSetTagFacade() {
        return setTagFacade;
    }

    public WorkingSet getWorkingSet() {
        return workingSet;
    }
}
