/*
 * Presents the function listing screen within one Vaadin UI. It opens the view on navigation,
 * feeds its grid through FunctionDataProvider with the current profile code, and carries out the
 * view's actions: opening, creating, importing, deleting, exporting and detaching regions. Changes
 * are announced on the global event bus as function and work-session change events. Many actions
 * resolve function codes to ids through perspectiveProvider inside a session from
 * workSessionBinder. The working set of selected function codes is kept in step with deletions and
 * perspective changes.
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

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.function.filter.FunctionFilters;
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
import pl.dormezo.mpp.mp.service.function.FunctionRegionDetacher;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.MissingTagException;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.tag.function.FunctionTagService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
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
import pl.dormezo.mpp.ui.mp.parameter.imports.ExtractImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.ui.tag.manager.SetTagFacade;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

/**
 * UI-scoped, so each browser UI gets its own presenter and its own lazily created view.
 */
@SpringComponent
@UIScope
@Navigateable("/functions")
public class FunctionListPresenter implements ShowablePresenter, FunctionExporter, FilterDataProvider {

	@Autowired
	private EventBus eventBus;
	@Autowired
	private MpService mpService;
	@Autowired
	private FunctionManager functionManager;
	@Autowired
	private FunctionRegionDetacher regionDetacher;
	@Autowired
	private ParameterFilterService parameterFilterService;
	@Autowired
	private RegionVersionSelectionService versionSelectionService;
	@Autowired
	private RegionService regionService;
	@Autowired
	private TagService tagService;
	@Autowired
	private SetTagFacade setTagFacade;
	@Autowired
	private FunctionTagService functionTagService;
	@Autowired
	private WorkSessionBinder workSessionBinder;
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
	 * Created on the first permitted showView and then kept for the life of this UI scope; null
	 * before that.
	 */
	private FunctionListView view;

	@Override
	public void showView(ShowEventParameters parameters) {
		// Without any parameter read right, the navigation is marked forbidden and the view is
		// neither created nor shown.
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbidden(true);
			return;
		}
		if (view == null) {
			view = new FunctionListView(this);
		}
		UIUtils.setMainContent(view);
		// Opening from the menu resets the filters, while other navigation keeps the filters the
		// reused view already holds.
		if (fireFromMenu(parameters)) {
			view.clearFilters();
		}
		// When the profile has a default filter tag, it replaces whatever other parameter the
		// caller passed, so the tag branch below is taken.
		tagService.findDefaultTagToFilterFunctions(guiStorage.getCurrentProfileCode()).ifPresent(parameters::setOther);
		final Object other = parameters.getOther();
		// The other parameter chooses the initial filter: a saved filter restores its function
		// codes, a tag filters by that tag, and otherwise the grid is just reloaded.
		if (other instanceof ParameterFilterDto) {
			showCodesFilters((ParameterFilterDto) other);
		} else if (other instanceof TagDto) {
			TagDto tag = (TagDto) parameters.getOther();
			view.filterByTag(tag);
		} else {
			view.refreshViewData();
		}
	}

	private void showCodesFilters(ParameterFilterDto filterDto) {
		// The stored filter is a serialized FunctionFilters; only its getManyFunctions codes are
		// applied to the view.
		FunctionFilters activeFilter = filterSerializator.deserializeFun(filterDto.getFilter());
		view.updateFilter(activeFilter.getManyFunctions());
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	void showFunction(FunctionListingDto function) {
		// The function id is passed as both the first and the last argument of OpenElementDto,
		// with the code between them.
		eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(function.getId(), function.getCode(), function.getId())));
	}

	void createNewFunction() {
		eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class));
	}

	private boolean fireFromMenu(ShowEventParameters parameters) {
		// A show counts as coming from the menu only when it has both a target presenter class and
		// the menu flag.
		return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
	}

	public FunctionDto getFunctionById(Integer paramId) {
		return mpService.getFunctionDefinitionFromDB(paramId);
	}

	void showImportWindow() {
		FunctionImporterProgressWindow progressWindow = new FunctionImporterProgressWindow(
				regionService, ImportResultHandlerGUI.wrap(status -> {
					refreshListView();
					eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
					eventBusGlobal.fireEvent(Event.newWSElementChange());
				}), functionImportFacade, guiStorage, importTagUtils);
		UI.getCurrent().addWindow(progressWindow);
	}

	void deleteFunctions(Collection<String> functionCodes) {
		// Each code is dropped from the working set and resolved to its id, and then all ids are
		// marked for deletion in one call. The notification reports the number of codes given, and
		// change events follow.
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
		// The lookup runs inside a session bound by workSessionBinder and uses the current
		// profile's perspective.
		return workSessionBinder.computeWithBoundSession(false,
				() -> perspectiveProvider.getFunction(functionCode, getCurrentProfileCode()).getId());
	}

	private void refreshListView() {
		view.refreshViewData();
	}

	boolean hasRightsFor(Collection<String> selectedFunctionCodes) {
		// Ids are resolved one at a time, each in its own bound session, and then write access is
		// checked for the whole list at once.
		List<Integer> ids = new ArrayList<>(selectedFunctionCodes.size());
		for (String functionCode : selectedFunctionCodes) {
			ids.add(getFunctionId(functionCode));
		}
		return functionTagService.hasWriteAccess(ids);
	}

	boolean functionsWithRegion(List<Integer> selectedCheckBoxIds) {
		// Tells whether any of the given ids has a region assigned; the check runs inside a bound
		// session.
		return workSessionBinder.computeWithBoundSession(false, () -> functionManager.isAnyFunctionWithRegionAssign(selectedCheckBoxIds));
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
		// Back is fired only when the event bus reports that back navigation is possible, so a
		// call without history does nothing.
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

	ExtractImportHandler getExtractImportHandler() {
		return new ExtractImportHandler(eventBus, filterSerializator, FunctionListPresenter.class, true);
	}

	int detachRegionFromFunctions(List<Integer> fids, ProcessProgressListener listener) {
		return regionDetacher.detachRegion(fids, listener);
	}

	boolean noElementsSelected() {
		// True when the working set holds no function codes, whatever the grid currently shows.
		return workingSet.getFunctionCodes().isEmpty();
	}

	boolean hasRightsForTags(Set<TagDto> tags) {
		return functionTagService.hasWriteAccess(tags);
	}

	void removeFunctionIfNotInCurrentPerspective() {
		// The filter below calls perspectiveProvider, so it runs inside a bound work session.
		workSessionBinder.executeWithBoundSession(false, this::removeFunctionAndNotifyAction);
	}

	private void removeFunctionAndNotifyAction() {
		// Every working-set code that the current profile's perspective does not return is
		// removed, with one warning per removed code.
		workingSet.getFunctionCodes().stream()
				.filter(functionCode -> perspectiveProvider.getFunction(functionCode, getCurrentProfileCode()) == null)
				.forEach(this::removeFunctionAndNotifyAction);
	}

	private void removeFunctionAndNotifyAction(String functionCode) {
		workingSet.removeFunction(functionCode);
		Notification.show(Messages.message("parametrization.functions.region.change"), Notification.Type.WARNING_MESSAGE);
	}

	@Override
	public Collection<String> getUsers() {
		return userService.getUsersToFilter();
	}

	@Override
	public Set<String> getRegions() {
		return regionService.getUserActiveRegionsCodes(getCurrentProfileCode());
	}

	@Override
	public Collection<TagDto> getTags() {
		return tagService.getAllActiveTags();
	}

	Collection<FunctionListingDto> fetch(int offset, int limit, List<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
		// Both fetch and count pass the current profile code, so the page and the total come from
		// the same profile.
		return dataProvider.fetch(offset, limit, sortOrders, filters, getCurrentProfileCode());
	}

	int countAllEntries(Collection<PropertyFilterable<?>> filters) {
		return dataProvider.count(filters, getCurrentProfileCode());
	}

	TagDto getTag(String name) {
		// A tag name that is not found raises MissingTagException instead of returning null.
		return tagService.get(name)
				.orElseThrow(() -> new MissingTagException(name));
	}

	public String getCurrentProfileCode() {
		return guiStorage.getCurrentProfileCode();
	}

	void refreshWorkSession() {
		// Only fires the work-session change event; nothing is reloaded here.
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

	public SetTagFacade getSetTagFacade() {
		return setTagFacade;
	}

	public WorkingSet getWorkingSet() {
		return workingSet;
	}
}
