/*
 * Presenter behind the details screen of a single parameter: it decides which parameter an
 * incoming show event points at, builds a ParameterDetailsView for it and then serves that view's
 * callbacks for definition editing, renaming, saving, entry editing, import, export and
 * master/slave navigation. showView resolves the payload (a serialized filter, a request to create
 * a slave, or an open-element request), chooses edit or add mode and the archive state, and only
 * then replaces the shared fields parameterDto and view. The flags edited, entriesEdited and
 * archive, plus openElementDto, live alongside them and are read by the view. Long operations run
 * on two single-thread executors, with the security context and Vaadin UI captured on the calling
 * thread and UI work handed back through UIRepaintUtil. Results are broadcast on the per-UI
 * eventBus and on eventBusGlobal.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.external.CoreExternalDataSourceProvider;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.parameter.filter.SingleParameterFilter;
import pl.dormezo.hyperon.parameter.filter.json.LevelValue;
import io.oblevik.runtime.decoder.FunctionCascadeParser;
import io.oblevik.runtime.decoder.ParamCascadeParser;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.entry.executor.ParameterEntryExcelImportService;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.parameter.slave.OpenSlaveElementDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.OpenGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.RegionVersionService;
import pl.dormezo.mpp.mp.service.search.ParamSearchService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.tag.TagAuthFacade;
import pl.dormezo.mpp.mp.service.tag.param.ParamTagService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.breadcrumbs.Breadcrumbs;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.Recent;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.ParFunCloneService;
import pl.dormezo.mpp.ui.mp.parameter.export.CSVParameterToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.imports.MassParameterServiceProvider;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterCSVImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterListPresenter;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.mp.parametrization.rights.ParametrizationActiveTagProvider;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.ExistingGroupElementProvider;
import pl.dormezo.mpp.ui.mp.util.ExistingParameterProvider;
import pl.dormezo.mpp.ui.navigator.ParFunNavigator;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetachUtil;
import pl.dormezo.mpp.ui.region.selection.RegionVersionSelectionService;
import pl.dormezo.mpp.ui.search.global.GlobalSearchPresenter;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;
import pl.dormezo.mpp.util.ui.model.NotificationDto;
import pl.dormezo.mpp.utils.ExecutorUtil;

@Recent
@SpringComponent
@UIScope
@Navigateable("/parameters/parameter")
public class ParameterDetailsPresenter implements ShowablePresenter, ExistingGroupElementProvider, HyperonEventListener,
		RegionAttachDetachUtil.RegionDetachAction, ParFunCloneService {

	private static final Logger log = LoggerFactory.getLogger(ParameterDetailsPresenter.class);
	/**
	 * Appended to the master's code to form the default code of a new slave, e.g. master "RATE"
	 * gives "RATE.slave".
	 */
	private static final String SLAVE_SUFFIX = ".slave";

	@Autowired
	private EventBus eventBus;
	@Autowired
	private MpService mpService;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private MpCrudService2 mpCrudService;
	@Autowired
	private WorkSessionService workSessionService;
	@Autowired
	private FilterSerializator filterSerializator;
	@Autowired
	private ContextTypesDefinitionService contextTypesDefinitionService;
	@Autowired
	private ParameterManager parameterManager;
	@Autowired
	private RegionService regionService;
	@Autowired
	private RegionVersionService regionVersionService;
	@Autowired
	private RegionVersionSelectionService versionSelectionService;
	@Autowired
	ExistingParameterProvider existingParameterProvider;
	@Autowired
	private MppFacade mppFacade;
	@Autowired
	private PerspectiveProvider perspectiveProvider;
	@Autowired
	private EventBusGlobal eventBusGlobal;
	@Autowired
	private WorkingSet workingSet;
	@Autowired
	private ParFunNavigator navigator;
	@Autowired
	private ParameterEntryExcelImportService entryExcelImportService;
	@Autowired
	private ParameterFilterService parameterFilterService;
	@Autowired
	private ParamSearchService paramSearchService;
	@Autowired
	private TagAuthFacade tagAuthFacade;
	@Autowired
	private ParameterImportFacade parameterImportFacade;
	@Autowired
	private CoreExternalDataSourceProvider externalDataSourceProvider;
	@Autowired
	private EntryDataProvider dataProvider;
	@Autowired
	private HistoryDataProvider historyDataProvider;
	@Autowired
	private ParametrizationActiveTagProvider parametrizationActiveTagProvider;
	@Autowired
	private ParamTagService paramTagService;
	@Autowired
	private ParameterLevelsManager parameterLevelsManager;
	@Autowired
	private GuiStorage guiStorage;
	@Autowired
	private WorkSessionBinder sessionBinder;
	@Autowired
	private MassParameterServiceProvider massParameterServiceProvider;
	/**
	 * Parameter currently shown. showView, cancelChanges and reloadParameter replace it on the UI
	 * thread, and editTask and executeUpdateParameter replace it from executor threads.
	 */
	private ParameterDto parameterDto;
	private ParameterDetailsView view;
	/**
	 * True while the definition is in edit mode. Add mode sets it immediately, editTask sets it
	 * from its argument, and saveDone and cancelChanges clear it.
	 */
	private boolean edited;
	/**
	 * Toggled only by switchEntriesEdited. showView resets it to false in edit mode.
	 */
	private boolean entriesEdited;
	/**
	 * showView resets it to false. checkIfArchive then sets it from the open request, or forces it
	 * to true when another session changed the head.
	 */
	private boolean archive;
	/**
	 * Set only by checkIfArchive. getOpenElement reads its active element id when the shown
	 * parameter is an archive.
	 */
	private OpenElementDto openElementDto;
	/**
	 * Each executor runs its tasks one at a time in submission order. editTask and changeCode
	 * share editExecutor, while definition updates queue on updateExecutor, so they are never
	 * blocked behind an edit.
	 */
	private ExecutorService editExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService updateExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Subscribes to the per-UI bus so that onEvent receives accordion events from the view.
	 */
	@PostConstruct
	public void registerAsListeners() {
		eventBus.register(this);
	}

	/**
	 * Each branch below fills either paramCode (edit mode), or only parameterDtoTmp with no code
	 * (add mode, for slave drafts), or both. The fields parameterDto and view are replaced only
	 * after a non-null DTO is resolved, so a failed lookup leaves the previous screen intact and
	 * forbids the navigation.
	 */
	@Override
	public void showView(ShowEventParameters parameters) {
		// The session is bound only for the lookups in the try block. The finally unbinds it on
		// every path, including the early return.
		WorkSession session = workSessionService.getWorkSession(false);
		String paramCode = null;
		ParameterDto parameterDtoTmp = null;
		List<LevelValue> matrixFilters = new ArrayList<>();
		try {
			// Cleared so that the archive state of the previously shown parameter does not carry
			// over. checkIfArchive may set it again.
			archive = false;
			SessionManager.bind(session);
			// Filter branch: the serialized filter names a parameter and carries level values.
			// Only the code and the matrix filters are taken here, and the DTO itself is loaded
			// later by initIfNull.
			if (parameters.getOther() instanceof ParameterFilterDto) {
				ParameterFilterDto filterDto = (ParameterFilterDto) parameters.getOther();
				SingleParameterFilter parameterFilter = filterSerializator.deserializeParam(filterDto.getFilter())
						.getSingleParameter();
				ParameterDto currentParamDto = parameterManager.getCurrentParameter(parameterFilter.getParameterName(),
						guiStorage.getCurrentProfileCode());
				// An unknown parameter shows a warning and cancels navigation. The return still
				// runs the finally block.
				if (currentParamDto == null) {
					Notification.show(Messages.message("common.parameterNotFound"), Notification.Type.WARNING_MESSAGE);
					//forbid navigation
					parameters.setNavigationForbidden(true);
					return;
				}
				matrixFilters = parameterFilter.getLevelValues();
				paramCode = currentParamDto.getCode();
			} else if (parameters.getOther() instanceof OpenSlaveElementDto) {
				// Works on copy() of the loaded master, turned into an unsaved slave. paramCode
				// stays null, so this branch always falls into add mode.
				parameterDtoTmp = setParameterSlaveAttributes(getParameterDto(parameters, session).copy());
				// Keeps the view's current matrix filter when the same code is already shown and
				// this is not back navigation. This relies on the old parameterDto and view
				// fields, which are not yet replaced.
				if (showFromHistory(parameterDtoTmp)) {
					matrixFilters = view.getMatrixFilter();
				}
			} else if (parameters.getOther() instanceof OpenElementDto) {
				parameterDtoTmp = getParameterDto(parameters, session);
				if (showFromHistory(parameterDtoTmp)) {
					matrixFilters = view.getMatrixFilter();
				}
				// For an open request, the code of the loaded DTO decides the mode. checkIfArchive
				// returns an empty ParameterDto when no definition is found, so the mode then
				// depends on that DTO's code.
				paramCode = parameterDtoTmp.getCode();
			}

			// Edit mode starts with both edit flags cleared. The DTO is fetched by code only when
			// no branch has loaded it yet.
			if (StringUtils.isNotBlank(paramCode)) { //edit mode
				edited = false;
				entriesEdited = false;
				parameterDtoTmp = initIfNull(paramCode, parameterDtoTmp);
			} else { //add mode
				log.debug("Adding new parameter");
				// A plain add starts from a fresh DTO with a placeholder label. A slave draft
				// keeps the master-derived DTO built above.
				if (!(parameters.getOther() instanceof OpenSlaveElementDto)) {
					parameterDtoTmp = new ParameterDto();
					parameterDtoTmp.setLabel("<no label>");
				}
				// The profile's default tag for new parameters is appended only when it is not
				// already among the categories, so reopening a draft does not add it twice.
				if (parameterDtoTmp != null) {
					List<TagDto> tags = parameterDtoTmp.getCategories();
					paramTagService.findDefaultTagForNewParameter(getCurrentProfileCode())
							.filter(tagDto -> !tags.contains(tagDto))
							.ifPresent(tags::add);
				}
				// A new parameter opens directly in edit mode.
				edited = true;
			}

		} finally {
			SessionManager.unbind();
		}

		log.debug("show parameter: {}", parameterDto);
		// Catches the cases where initIfNull found no current parameter, or where the slave lookup
		// returned null.
		if (parameterDtoTmp == null) {
			Notification.show(Messages.message("common.parameterNotFound"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbidden(true);
			return;
		}
		// The view is rebuilt around the new DTO, and the matrix filters are applied after it
		// becomes the main content.
		parameterDto = parameterDtoTmp;
		view = new ParameterDetailsView(this, parameterDto);
		UIUtils.setMainContent(view);
		view.updateEntriesFilter(matrixFilters);
	}

	/**
	 * An id of 0 makes isNew() true, so saving creates the slave rather than updating the master.
	 * For example, a master with code "RATE" becomes a slave whose master name is "RATE" and whose
	 * code is "RATE.slave".
	 */
	private ParameterDto setParameterSlaveAttributes(ParameterDto parameterDto) {
		parameterDto.setId(0);
		parameterDto.setSlave(true);
		String masterCode = parameterDto.getCode();
		parameterDto.setMasterName(masterCode);
		parameterDto.setCode(masterCode + SLAVE_SUFFIX);
		return parameterDto;
	}

	/**
	 * With forceActive, the parameter is looked up by the name in the request. If no active
	 * version exists, the definition is loaded by the selected id with an active id of -1.
	 * Otherwise the event payload is rewritten to carry the found id as both the selected and the
	 * active id.
	 */
	private ParameterDto getParameterDto(ShowEventParameters parameters, WorkSession session) {
		OpenElementDto openDto = ((OpenElementDto) parameters.getOther());
		ParameterDto parameterDtoTmp;
		if (parameters.isForceActive()) {
			parameterDtoTmp = perspectiveProvider.getParameter(getParamCode(parameters),
					guiStorage.getCurrentProfileCode());
			if (parameterDtoTmp == null) {
				OpenElementDto openArchiveElementDto = new OpenElementDto(openDto.getSelectedElementId(),
						openDto.getSelectedElementName(), -1);
				// The payload is replaced so that later users of the event see the archive request
				// rather than the original one.
				parameters.setOther(openArchiveElementDto);
				parameterDtoTmp = getParameterDtoFromDefinition(openArchiveElementDto, session);
			} else {
				parameters.setOther(new OpenElementDto(parameterDtoTmp.getId(), parameterDtoTmp.getName(),
						parameterDtoTmp.getId()));
			}
		} else {
			parameterDtoTmp = getParameterDtoFromDefinition(openDto, session);
		}
		return parameterDtoTmp;
	}

	/**
	 * The selected element name serves as the parameter code.
	 */
	private String getParamCode(ShowEventParameters parameters) {
		return ((OpenElementDto) parameters.getOther()).getSelectedElementName();
	}

	private ParameterDto getParameterDtoFromDefinition(OpenElementDto openElementDto, WorkSession session) {
		// Loads the definition by id, then decides whether it must be treated as an archive.
		ParameterDto param = mpService.getParameterDefinition(openElementDto.getSelectedElementId());
		param = checkIfArchive(openElementDto, session, param);
		return param;
	}

	private ParameterDto checkIfArchive(OpenElementDto openElDto, WorkSession session,
			ParameterDto parameterDtoTmp) {
		// A missing definition yields an empty DTO instead of null, and in that case
		// openElementDto and archive stay untouched.
		if (parameterDtoTmp == null) {
			return new ParameterDto();
		}
		openElementDto = openElDto;
		archive = openElementDto.isArchive();
		// The forced flag is written back into the request, so the request now marks itself as an
		// archive.
		if (isHeadChangedByOtherSession(session, parameterDtoTmp)) {
			archive = true;
			openElDto.setForcedArchive(archive);
		}
		return parameterDtoTmp;
	}

	/**
	 * Loads the current parameter only when no branch has supplied one. The result may still be
	 * null.
	 */
	private ParameterDto initIfNull(String paramCode, ParameterDto parameterDtoTmp) {
		if (parameterDtoTmp == null) {
			return parameterManager.getCurrentParameter(paramCode, guiStorage.getCurrentProfileCode());
		} else {
			return parameterDtoTmp;
		}
	}

	/**
	 * True only when the DTO is not already an archive, a head version exists with a different id,
	 * and either there is no bound session or the current work session id differs from the DTO's
	 * session id. For example, shown id 10, head id 12 and session 5 against DTO session 3 gives
	 * true.
	 */
	private boolean isHeadChangedByOtherSession(WorkSession session, ParameterDto parameterDtoTmp) {
		ParameterDto headParameter = perspectiveProvider.getHeadParameter(parameterDtoTmp.getCode(),
				getCurrentProfileCode());
		return !archive && headParameter != null && headParameter.getId()
				!= parameterDtoTmp.getId() && (session == null
				|| workSessionService.getWorkSession(false).getId() != parameterDtoTmp.getSessionId());
	}

	/**
	 * Compares against the parameter shown before this event, which is still in the field at that
	 * point.
	 */
	private boolean showFromHistory(ParameterDto parameterDtoTmp) {
		return parameterDto != null && StringUtils.equals(parameterDto.getCode(), parameterDtoTmp.getCode()) && !eventBus
				.isBackNavigation();
	}

	/**
	 * Opening parameter details never changes the navigation tree path.
	 */
	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	List<TagDto> getActiveTags() {
		return parametrizationActiveTagProvider.getActiveTags();
	}

	boolean areEntriesEdited() {
		return entriesEdited;
	}

	/**
	 * The security context and the UI are read on the request thread because the worker thread has
	 * neither. The task is queued, and the method returns at once.
	 */
	public void edit(IntegerProgressWindow copyProgressWindow, boolean definitionEdited) {
		SecurityContext sc = SecurityHelper.getSecurityContext();
		UI ui = UI.getCurrent();

		editExecutor.submit(() -> editTask(copyProgressWindow, definitionEdited, sc, ui));
	}

	/**
	 * The steps are: start the edit in the manager, record the alias levels, replace the DTO,
	 * announce the change, and refresh the view on the UI. On failure only a notification is
	 * shown. The progress window is closed in every case.
	 */
	private void editTask(IntegerProgressWindow copyProgressWindow, boolean definitionEdited,
			SecurityContext sc, UI ui) {
		try {

			SecurityHelper.setSecurityContext(sc);

			ParameterDto input = parameterManager.beginEdit(parameterDto.getCode(), copyProgressWindow,
					false, getCurrentProfileCode());
			// Called with the freshly edited DTO so that the levels at the start of editing are
			// recorded. updateAliasParametersAndNotify later reads them back through
			// getLevelsBeforeParameterEdit.
			checkConditionsAndCreateHelpList(input);
			// A copy is stored, so the view edits a DTO separate from the one the manager
			// returned.
			parameterDto = input.copy();
			edited = definitionEdited;
			eventBusGlobal.fireEvent(Event.newWSElementChange());
			UIRepaintUtil.repaint(() -> view.refreshView(), ui);
		} catch (RuntimeException rex) {
			log.error(rex.getMessage(), rex);
			UIRepaintUtil.repaint(() ->
					Notification.show(Messages.message("parametrization.parameters.errorAddingParameterToSession")), ui);
		} finally {
			UIRepaintUtil.repaint(copyProgressWindow::close, ui);
		}
	}

	private void checkConditionsAndCreateHelpList(ParameterDto parameterDto) {
		if (containsAliasParametersAndIsNotSlaveParameter(parameterDto)) {
			parameterLevelsManager.createListWithParameterLevels(parameterDto.getInputLevels(),
					parameterDto.getOutputLevels());
		}
	}

	/**
	 * True only when the parameter's name has aliases and it is not a slave, that is, its master
	 * name is blank.
	 */
	private boolean containsAliasParametersAndIsNotSlaveParameter(ParameterDto parameterDto) {
		return CollectionUtils.isNotEmpty(parameterManager.getAlias(parameterDto.getName()))
				&& StringUtils.isBlank(parameterDto.getMasterName());
	}

	/**
	 * @param copyProgressWindow
	 * @param newValue           - parameter's code
	 */
	void changeCode(IntegerProgressWindow copyProgressWindow, String newValue) {
		// The rename is queued on editExecutor behind any pending edit. parameterDto is read when
		// the task runs, not when it is submitted.
		SecurityContext sc = SecurityHelper.getSecurityContext();
		UI ui = UI.getCurrent();
		WorkSession session = workSessionService.getWorkSession(false);
		// Setup order is security context, then session binding. The finally undoes them in reverse
		// order, whatever the outcome. The manager opens the session group of the rename itself.
		editExecutor.submit(() -> {
			try {
				SecurityHelper.setSecurityContext(sc);
				SessionManager.bind(session);
				ParameterDto input = parameterManager.changeCode(parameterDto.getCode(), newValue, copyProgressWindow,
						getCurrentProfileCode());
				// The pin is renamed from the old parameter name to the new code.
				parameterFilterService.updateParametrizationPinName(parameterDto.getName(),newValue);
				// The old code is replaced by the new one only when the parameter was in the
				// working set, so a parameter outside the set is not added.
				if (workingSet.getParameterCodes().contains(parameterDto.getCode())) {
					workingSet.getParameterCodes().remove(parameterDto.getCode());
					workingSet.addParameter(newValue);
				}
				// The field parameterDto is not updated here. The show event fired by
				// reloadParameterView reloads it through showView.
				UIRepaintUtil.repaint(() -> reloadParameterView(input), ui);
			} catch (RuntimeException rex) {
				log.error(rex.getMessage(), rex);
				UIRepaintUtil.repaint(() ->
						Notification.show(Messages.message("parametrization.parameters.editCode.error")), ui);
			} finally {
				UIRepaintUtil.repaint(copyProgressWindow::close, ui);
				SessionManager.unbind();
				SecurityHelper.resetSecurityContext();
			}
		});
	}

	/**
	 * Reopens the renamed parameter through a show event, with its id used as both the selected
	 * and the active id, then broadcasts the change.
	 */
	private void reloadParameterView(ParameterDto input) {
		eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
				new OpenElementDto(input.getId(), input.getCode(), input.getId())));
		eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
		eventBusGlobal.fireEvent(Event.newWSElementChange());
		Notification.show(Messages.message("parametrization.parameters.editCode.success"));
	}

	/**
	 * Cancel all definition changes.
	 */
	void cancelChanges() {
		// A new parameter has nothing to revert, so the method returns to the list. Otherwise the
		// current version is reloaded, the recorded alias levels are cleared and the view is
		// redrawn.
		edited = false;
		if (isNew()) {
			eventBus.fireEvent(Event.newShowEvent(ParameterListPresenter.class));
		} else {
			sessionBinder.executeWithBoundSession(false, () -> {
				parameterDto = parameterManager.getCurrentParameter(parameterDto.getCode(),
						guiStorage.getCurrentProfileCode());
				parameterLevelsManager.clearLevelsBeforeParameterEditList();
				view.refreshView();
			});
		}
	}

	/**
	 * Save parameter definition changes.
	 */
	void saveChanges(final boolean showNotification, IntegerProgressWindow progressWindow) {
		// A new parameter is created synchronously inside the bound session, with its code trimmed
		// first. An existing one is updated asynchronously through updateParameter.
		sessionBinder.executeWithBoundSession(false, () -> {
			if (isNew()) {
				parameterDto.trimCode();
				parameterDto = parameterManager.createParameter(parameterDto, getCurrentProfileCode());
				if (log.isDebugEnabled()) {
					log.debug("created parameter: {}", parameterDto.toString(true));
				}
				reloadParameterView(showNotification, progressWindow);
			} else {
				updateParameter(showNotification, progressWindow);
			}
		});
	}

	/**
	 * Runs after a create. The history entry carries the new id, so back navigation returns to the
	 * saved parameter and not to the draft.
	 */
	private void reloadParameterView(boolean showNotification,
			IntegerProgressWindow progressWindow) {
		saveDone(showNotification, false, progressWindow);
		view.updatePageTitle();
		eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
		eventBusGlobal.fireEvent(Event.newWSElementChange());
		eventBus.addToHistory(Event.newShowEvent(ParameterDetailsPresenter.class,
				new OpenElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId())));
	}

	/**
	 * progressWindow may be null on the create path, so it is closed only when present.
	 */
	private void saveDone(boolean showNotification, boolean isAliasParametersUpdated,
			IntegerProgressWindow progressWindow) {
		edited = false;
		view.refreshView();
		eventBusGlobal.fireEvent(Event.newWSElementChange());
		if (progressWindow != null) {
			UIRepaintUtil.repaint(progressWindow::close, UI.getCurrent());
		}
		if (showNotification) {
			showProperNotification(isAliasParametersUpdated);
		}
	}

	private void showProperNotification(boolean isAliasParametersUpdated) {
		if (isAliasParametersUpdated) {
			log.debug("Alias parameters updated");
			Notification.show(Messages.message("parametrization.parameters.save.changes.for.alias"));
		} else {
			Notification.show(Messages.message("common.save.success"));
		}
	}

	/**
	 * A progress window always exists for the background update, because one is created when the
	 * caller passes null.
	 */
	private void updateParameter(final boolean showNotification, IntegerProgressWindow progressWindow) {
		SecurityContext sc = SecurityHelper.getSecurityContext();
		UI ui = UI.getCurrent();
		IntegerProgressWindow integerProgressWindow = checkIsNullAndCreateNewProgressWindow(progressWindow);

		updateExecutor.submit(() -> executeUpdateParameter(showNotification, sc, ui, integerProgressWindow));
	}

	/**
	 * The order matters: the old levels are updated from the edited DTO before
	 * updateParameterDefinition replaces parameterDto, and only then are the aliases updated. The
	 * window closes in every case.
	 */
	private void executeUpdateParameter(boolean showNotification, SecurityContext sc, UI ui,
			IntegerProgressWindow integerProgressWindow) {
		try {
			SecurityHelper.setSecurityContext(sc);

			parameterLevelsManager.updateOldLevelsBasedOnParameter(parameterDto);
			parameterDto = parameterManager.updateParameterDefinition(parameterDto, integerProgressWindow,
					getCurrentProfileCode());
			log.debug("Parameter {} updated", parameterDto.getId());
			updateAliasParametersAndNotify(showNotification, ui, integerProgressWindow);
		} catch (RuntimeException ex) {
			log.error("", ex);
			UIRepaintUtil.repaint(() -> Notification.show(Messages.message("parametrization.parameters.save.error",
					ex.getMessage())));
		} finally {
			UIRepaintUtil.repaint(integerProgressWindow::close, ui);
		}
	}

	private void updateAliasParametersAndNotify(boolean shouldShowNotification, UI ui,
			IntegerProgressWindow integerProgressWindow) {
		// updateAliases reports whether any alias parameters changed, and that choice selects the
		// notification that saveDone shows on the UI.
		boolean isAliasParametersUpdated = parameterManager.updateAliases(parameterDto,
				parameterLevelsManager.getLevelsBeforeParameterEdit(), getCurrentProfileCode());
		UIRepaintUtil.repaint(() -> saveDone(shouldShowNotification, isAliasParametersUpdated, integerProgressWindow), ui);
	}

	private IntegerProgressWindow checkIsNullAndCreateNewProgressWindow(IntegerProgressWindow progressWindow) {
		return progressWindow == null ? new IntegerProgressWindow(
				Messages.message("parametrization.parameters.save.progressPopup.title"), true) : progressWindow;
	}

	/**
	 * An id of 0 marks a parameter that has not been saved yet. setParameterSlaveAttributes
	 * produces one for slave drafts.
	 */
	public boolean isNew() {
		return parameterDto.getId() == 0;
	}

	/**
	 * The filter is serialized together with the parameter name, which is the same name showView
	 * reads back from a ParameterFilterDto.
	 */
	String serialize(Collection<LevelValue> levelFilters) {
		return filterSerializator.serialize(parameterDto.getName(), levelFilters);
	}

	Collection<String> getSandboxPaths() {
		return contextTypesDefinitionService.getFullPathForAllAttributes(getCurrentProfileCode());
	}

	/**
	 * Errors are logged and reported through the view's notification, not rethrown, so the grid
	 * stays usable.
	 */
	void updateCell(int entityId, int levelIndex, String value) {
		try {
			mpCrudService.updateCell(parameterDto.getId(), entityId, levelIndex, null, value);
			view.topNotification(Messages.message("parametrization.parameters.entries.cellUpdate.success"));
		} catch (RuntimeException e) {
			log.error("", e);
			view.errorNotification(Messages.message("parametrization.parameters.entries.cellUpdate.error"));
		}
	}

	/**
	 * The row is inserted inside a bound session, and the method returns its new id so the caller
	 * can locate it.
	 */
	int addRow(final String... row) {
		int id = sessionBinder.computeWithBoundSession(false,() -> mpCrudService.addRow(
				new ParameterEntryDto(parameterDto.getId(), row)));
		afterUpdateAction(Messages.message("parametrization.parameters.entries.rowAdded"));
		return id;
	}

	private void afterUpdateAction(final String message) {
		view.topNotification(message);
	}

	/**
	 * Does not bind a session itself. copyRow wraps it in one.
	 */
	private int saveAndLocateNewEntry(String... row) {
		return mpCrudService.addRow(new ParameterEntryDto(parameterDto.getId(), row));
	}

	void removeParameterEntry(int itemId) {
		mpCrudService.deleteRow(parameterDto.getId(), itemId);
		afterUpdateAction(Messages.message("parametrization.parameters.entries.rowDeleted"));
	}

	/**
	 * The counter is incremented once for each code before its deletion, so it equals the number
	 * of codes processed. Each parameter is marked for deletion and removed from the working set.
	 * For example, ["A"] gives the single-delete message with "A", and ["A","B"] gives the
	 * many-delete message with 2.
	 */
	void deleteParameters(String... codes) {
		int howMany = sessionBinder.computeWithBoundSession(false, () -> {
			int counter = 0;
			for (String code : codes) {
				counter++;
				ParameterDto parameter = perspectiveProvider.getParameter(code, guiStorage.getCurrentProfileCode());
				parameterManager.markParameterToDelete(parameter.getId(), getCurrentProfileCode());
				workingSet.removeParameter(code);
			}
			return counter;
		});
		// The breadcrumbs are sent to the parameter list route that the list presenter declares.
		eventBus.fireEvent(Event
				.newShowEvent(Breadcrumbs.class.getSimpleName(), ParameterListPresenter.class.getAnnotation(Navigateable.class)
						.value()));
		eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
		eventBusGlobal.fireEvent(Event.newWSElementChange());
		String msg;
		if (howMany == 1) {
			msg = Messages.message("parametrization.parameters.delete.success", codes[0]);
		} else {
			msg = Messages.message("parametrization.parameters.deleteMany.success", howMany);
		}
		Notification.show(msg);
	}

	/**
	 * The Excel export always covers exactly the parameter currently shown.
	 */
	ExcelParameterToFileProcessor getExcelParameterToFileProcessor() {
		List<Integer> ids = new ArrayList<>();
		ids.add(parameterDto.getId());
		return new ExcelParameterToFileProcessor(ids, mpService);
	}

	public void processBack() {
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

	public boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	/**
	 * History rows are filtered by this parameter's code and by the PARAMETER element type.
	 */
	Collection<PropertyFilterable<?>> getHistoryFilters() {
		Collection<PropertyFilterable<?>> filters = new ArrayList<>(2);
		filters.add(new EqualPropertyFilter<>("code", parameterDto.getCode()));
		filters.add(new EqualPropertyFilter<>("type", MpElementType.PARAMETER.name()));
		return filters;
	}

	/**
	 * Switches boolean flag from true to false and in vice versa.
	 */
	void switchEntriesEdited() {
		entriesEdited = !entriesEdited;
	}

	/**
	 * Only accordion open and close events from the definition section are acted on, by reloading
	 * the entries layout. All other events are ignored.
	 */
	@Override
	public void onEvent(Event event) {
		if ("definitionSection".equals(event.getSourceId())
				&& (event.getType() == Event.Type.ACCORDIONSELECTION_CLOSE || event.getType()
				== Event.Type.ACCORDIONSELECTION_OPEN)) {
			view.reloadEntriesLayout();
		}
	}

	/**
	 * An archive reports the active element id recorded in openElementDto, while a live parameter
	 * reports its own id as active.
	 */
	OpenElementDto getOpenElement() {
		return new OpenElementDto(parameterDto.getId(), parameterDto.getCode(),
				isArchive() ? openElementDto.getActiveElementId() : parameterDto.getId());
	}

	/**
	 * The fetch runs on the calling thread. Only closing the window, reopening the fetched
	 * parameter and the notification go through the repaint.
	 */
	void fetchFromHistory(IntegerProgressWindow progressWindow) {
		ParameterDto fetchedParameterDto = parameterManager.fetchFromHistory(parameterDto.getId(),
				progressWindow, getCurrentProfileCode());
		log.debug("FetchedParameterId = {}", fetchedParameterDto.getId());
		UIRepaintUtil.repaint(() -> {
			progressWindow.close();
			eventBus.fireEvent(Event
					.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(fetchedParameterDto.getId(),
							fetchedParameterDto.getCode(), fetchedParameterDto.getId())));
			Notification.show(Messages.message("parametrization.parameters.archivePublish.success"));
		});
	}

	boolean hasWriteAccess() {
		return paramTagService.hasWriteAccess(parameterDto);
	}

	List<RegionVersionDto> getRegionVersionsFromParametersWithGivenName(String parameterName) {
		return parameterManager.getRegionVersions(parameterName);
	}

	boolean hasRightsForCategories(List<Integer> ids) {
		return paramTagService.hasWriteAccess(ids);
	}

	/**
	 * The region check runs inside a bound session.
	 */
	boolean parametersWithRegion(List<Integer> selectedCheckBoxIds) {
		return sessionBinder.computeWithBoundSession(false,
				() -> parameterManager.isAnyParameterWithRegionAssign(selectedCheckBoxIds));
	}

	@Override
	public void runRegionDetach(Integer id, ProcessProgressListener listener) {
		mppFacade.detachRegionFromParameter(id, listener, getCurrentProfileCode());

	}

	Set<String> getUserMissingWriteRights() {
		return tagAuthFacade.getUserMissingRightsToModifyParameter(parameterDto);
	}

	/**
	 * Same flow as addRow, but the row is saved through saveAndLocateNewEntry.
	 */
	int copyRow(String[] row) {
		int id = sessionBinder.computeWithBoundSession(false,() -> saveAndLocateNewEntry(row));
		afterUpdateAction(Messages.message("parametrization.parameters.entries.rowAdded"));
		return id;
	}

	/**
	 * A cell value starting with "$p" points to a parameter, and anything else points to a
	 * function. The code is the text after the first space, which is an empty string when there is
	 * no space.
	 */
	void navigateToCascade(String cellValue) {
		boolean parameter = cellValue.startsWith("$p");
		String code = StringUtils.substringAfter(cellValue, " ");
		if (parameter) {
			navigator.navigateToParameter(parseParameterCode(code));
		} else {
			navigator.navigateToFunction(parseFunctionCode(code));
		}
	}

	private String parseParameterCode(String code) {
		ParamCascadeParser parser = new ParamCascadeParser();
		return parser.parse(code).getParamCode();
	}

	private String parseFunctionCode(String code) {
		FunctionCascadeParser parser = new FunctionCascadeParser();
		return parser.parse(code).getFunctionCode();
	}

	/**
	 * The clone progress callback forwards the overall total and the current position to the
	 * listener. A non-null result announces the change and opens the clone on the UI, while a null
	 * result does nothing further.
	 */
	@Override
	public void saveClone(Trackable element, ProcessProgressListener listener) {
		ParameterDto newParam = (ParameterDto) element;
		String message = Messages.message("parametrization.parameters.cloning");
		ParameterDto newParameter = parameterManager
				.cloneParameter(newParam, parameterDto, (current, overall) -> {
					listener.setHeadTotal(overall);
					listener.processHeadPosition(current, message);
				}, getCurrentProfileCode());
		if (newParameter != null) {
			UIRepaintUtil.repaint(() -> {
				eventBusGlobal.fireEvent(Event.newWSElementChange());
				eventBus.fireEvent(Event
						.newShowEvent(ParameterDetailsPresenter.class,
								new OpenElementDto(newParameter.getId(), newParameter.getCode(),
										newParameter.getId())));
			});
		}
	}

	@Override
	public ExistenceStatus getStatus(String code) {
		return existingParameterProvider.getExistingElement(code);
	}

	ReportToFileProcessor getCSVParameterToFileProcessor(String delimiter) {
		return new CSVParameterToFileProcessor(parameterDto.getId(), mpService, delimiter);
	}

	/**
	 * When the import finishes, the change is broadcast and the parameter is reloaded. The window
	 * is added to the current UI.
	 */
	void importParameterFromCSV() {
		ParameterCSVImporterProgressWindow importProgress = new ParameterCSVImporterProgressWindow(
				parameterDto, entryExcelImportService, parameterImportFacade,
				ImportResultHandlerGUI.wrap(status -> {
					eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
					eventBusGlobal.fireEvent(Event.newWSElementChange());
					reloadParameter();
				}), getCurrentProfileCode());
		UI.getCurrent().addWindow(importProgress);
	}

	/**
	 * If the current version can no longer be found by code, the method returns to the list with a
	 * warning. Otherwise it reopens the current version through a show event.
	 */
	void reloadParameter() {
		sessionBinder.executeWithBoundSession(false, () -> {
			ParameterDto current = parameterManager.getCurrentParameter(parameterDto.getCode(),
					guiStorage.getCurrentProfileCode());
			if (Objects.isNull(current)) {
				eventBus.fireEvent(Event.newShowEvent(ParameterListPresenter.class,
						new NotificationDto(Messages.message(
								"parametrization.parameters.region.attach.version.not.available.in.view",
								parameterDto.getCode()), Notification.Type.WARNING_MESSAGE)));
			} else {
				eventBus.fireEvent(Event
						.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(current.getId(),
								current.getCode(), current.getId())));
			}
		});
	}

	void importParameter() {
		ParameterImporterProgressWindow importProgress = new ParameterImporterProgressWindow(
				parameterDto.getCode(), ImportResultHandlerGUI.wrap(status -> {
			reloadParameter();
			eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
			eventBusGlobal.fireEvent(Event.newWSElementChange());
		}), massParameterServiceProvider, getCurrentProfileCode());
		UI.getCurrent().addWindow(importProgress);
	}

	Set<Dictionary> getDictionaries() {
		return dictionaryService.findAllDictionaries();
	}

	/**
	 * Offers every function and parameter code except the current parameter's own code.
	 */
	List<String> getFuncParamDictionaryType() {
		List<MpElementDecorator<?>> elements = MpElementDecorator.getAvailableElements(mpService, getCurrentProfileCode());
		Predicate<MpElementDecorator<?>> allButCurrentParameter = element -> !element.getName().equals(parameterDto.getCode());
		return MpElementDecorator.getFunParamCodes(elements, Collections.singletonList(allButCurrentParameter));
	}

	/**
	 * Show add slave parameter view by firing up new show event.
	 */
	void addNewSlave() {
		// The OpenSlaveElementDto payload makes showView take its slave branch, which builds an
		// unsaved draft from this parameter.
		eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
				new OpenSlaveElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId(), true)));
	}

	/**
	 * Show parent parameter.
	 */
	void showMasterParameter() {
		ParameterDto master = getMasterParameter();
		eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
				new OpenElementDto(master.getId(), master.getCode(), master.getId())));
	}

	/**
	 * Non-slaves get an empty list, and a slave gets the unique codes from all of its master's
	 * levels.
	 */
	List<String> getMasterParameterUniqueCodes() {
		if (isSlaveParameter()) {
			ParameterDto masterParameter = getMasterParameter();
			return masterParameter.getUniqueCodesFromAllLevels();
		}
		return Collections.emptyList();
	}

	/**
	 * With exactly one slave level of that code, the master's label is copied to it. With several,
	 * only those with id 0 are labelled. With none, nothing happens.
	 */
	void setSlaveParamLevelColumnNameFromMasterLevel(final String code) {
		ParameterDto masterParameter = getMasterParameter();
		List<ParameterLevelDto> duplicatedLevels = getDuplicatedLevels(parameterDto, code);
		if (duplicatedLevels.size() == 1) {
			setLevelLabel(masterParameter, duplicatedLevels.get(0));
		} else {
			for (ParameterLevelDto duplicatedLevel : duplicatedLevels) {
				if (duplicatedLevel.getId() == 0) {
					setLevelLabel(masterParameter, duplicatedLevel);
				}
			}
		}
	}

	/**
	 * The master level is found by the same code, and its label is copied onto the slave level.
	 */
	private void setLevelLabel(ParameterDto masterParameter, ParameterLevelDto level) {
		ParameterLevelDto masterLevelDto = masterParameter.findLevelByCode(level.getCode());
		level.setLabel(masterLevelDto.getLabel());
	}

	/**
	 * Collects every level of the parameter whose code equals levelCode, in the parameter's level
	 * order.
	 */
	private List<ParameterLevelDto> getDuplicatedLevels(ParameterDto parameter, final String levelCode) {
		List<ParameterLevelDto> foundLevels = new ArrayList<>();
		for (ParameterLevelDto level : parameter.getAllLevels()) {
			if (levelCode.equals(level.getCode())) {
				foundLevels.add(level);
			}
		}
		return foundLevels;
	}

	/**
	 * The master is resolved by the master name inside a bound session. Callers such as
	 * getParameterInfo repeat this lookup on every call.
	 */
	private ParameterDto getMasterParameter() {
		return sessionBinder.computeWithBoundSession(false,
				() -> perspectiveProvider.getParameter(parameterDto.getMasterName(), guiStorage.getCurrentProfileCode()));
	}

	/**
	 * Get Parameter master code.
	 *
	 * @return master parameter code
	 */
	String getMasterCode() {
		return getMasterParameter().getCode();
	}

	List<ParameterDto> getSlaves() {
		String parameterName = parameterDto.getName();
		return getSlaveParameters(parameterName);
	}

	/**
	 * Siblings are the slaves of this parameter's master. A blank master name yields an empty list
	 * instead of a search.
	 */
	List<ParameterDto> getSiblingSlaves() {
		String parameterName = parameterDto.getMasterName();
		return getSlaveParameters(parameterName);
	}

	private List<ParameterDto> getSlaveParameters(final String parameterName) {
		return sessionBinder.computeWithBoundSession(false,
				() -> getSlaveParametersOrEmptyCollection(parameterName));
	}

	private List<ParameterDto> getSlaveParametersOrEmptyCollection(final String parameterName) {
		return StringUtils.isBlank(parameterName) ? Collections.emptyList() :
				paramSearchService.findAllSlaves(parameterName, getCurrentProfileCode());
	}

	void showParameter(String parameterCode, int paramId) {
		eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class,
				new OpenElementDto(paramId, parameterCode, paramId)));
	}

	/**
	 * Returns information if parameter is a slave.
	 *
	 * @return boolean
	 */
	boolean isSlaveParameter() {
		return parameterDto.isSlave();
	}

	boolean isExternalSourceVisible() {
		return parameterDto.isExternalSource();
	}

	Collection<String> getExternalDataSources() {
		return externalDataSourceProvider.getDataSourceCodes();
	}

	/**
	 * Find usages of parameter in the Global Search Engine In order to show all parameter's function
	 * call.
	 */
	void findUsages() {
		eventBus.fireEvent(Event.newShowEvent(GlobalSearchPresenter.class, new OpenGlobalSearchDto(createGlobalSearchDto())));
	}

	/**
	 * Creates global search dto.
	 *
	 * @return GlobalSearchDto
	 */
	private GlobalSearchDto createGlobalSearchDto() {
		// A like search on the parameter code, across the basic category configuration.
		return new GlobalSearchDto.Builder().searchPhrase(parameterDto.getCode()).likeSearch(true)
				.categoriesConfiguration(GlobalSearchUtil.BASIC_CONFIGURATION_MAPPING).build();
	}

	/**
	 * Calculate how many entries contains our parameter.
	 *
	 * @param filters - filters used to compute
	 * @return int
	 */
	int countAllEntries(Collection<PropertyFilterable<?>> filters) {
		// Besides returning the count, this updates the matrix title in the view as a side effect.
		int entriesCount = dataProvider.count(getParameterInfo(), filters);
		view.updateMatrixTitle(entriesCount);
		return entriesCount;
	}

	/**
	 * Fetch parameter entries.
	 *
	 * @param offset - from which element data should be loaded
	 * @param limit  - number of entries to load (paging)
	 * @param filters
	 * @return Stream<EntryListingDto>
	 */
	Stream<EntryListingDto> fetchEntries(int offset, int limit, Collection<PropertyFilterable<?>> filters) {
		return dataProvider.fetch(offset, limit, getParameterInfo(), filters);
	}

	/**
	 * Slave entries also need the master's id, so each count and fetch for a slave resolves the
	 * master again.
	 */
	private EntryDataProvider.ParameterInfo getParameterInfo() {
		if (parameterDto.isSlave()) {
			ParameterDto masterParameter = getMasterParameter();
			return new EntryDataProvider.SlaveParameterInfo(parameterDto.getId(), masterParameter.getId(),
					parameterDto.getAllLevels());
		} else {
			return new EntryDataProvider.ParameterInfo(parameterDto.getId(), parameterDto.getAllLevels());
		}
	}

	/**
	 * Stops both executors when the UI scope ends.
	 */
	@PreDestroy
	public void cleanUp() {
		ExecutorUtil.shutDown(editExecutor);
		ExecutorUtil.shutDown(updateExecutor);
	}

	/**
	 * Drops a removed level from the levels recorded at the start of editing, so updateAliases no
	 * longer sees it.
	 */
	void removeLevelFromLevelsList(ParameterLevelDto parameterLevelDto) {
		parameterLevelsManager.removeLevelFromLevelsBeforeParameterEdit(parameterLevelDto);
	}

	public String getCurrentProfileCode() {
		return guiStorage.getCurrentProfileCode();
	}

	/**
	 * The collaborators below are exposed for the view and its components.
	 */
	public EventBus getEventBus() {
		return eventBus;
	}

	public RegionService getRegionService() {
		return regionService;
	}

	public RegionVersionService getRegionVersionService() {
		return regionVersionService;
	}

	public RegionVersionSelectionService getVersionSelectionService() {
		return versionSelectionService;
	}

	public ParameterFilterService getParameterFilterService() {
		return parameterFilterService;
	}

	public HistoryDataProvider getHistoryDataProvider() {
		return historyDataProvider;
	}

	public ParameterDto getParameterDto() {
		return parameterDto;
	}

	public boolean isEdited() {
		return edited;
	}

	public boolean isArchive() {
		return archive;
	}
}
