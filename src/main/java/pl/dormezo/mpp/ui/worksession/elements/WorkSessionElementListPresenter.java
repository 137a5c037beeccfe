/*
 * Presenter for a work session's details screen, one instance per Vaadin UI. It builds the element
 * list view and opens a clicked element in the parameter, function or domain-tree screen. It also
 * publishes or rejects the whole session, reverts single elements and runs rebase. Publish and
 * rebase run as background AbstractProcess jobs inside a ProcessProgressWindow, and they lock the
 * VaadinSession before touching UI components. Rebase hands its result through the toRebase field:
 * RebaseProgress fills it, and the window's close handler reads it in processRebase. listView is
 * created only by showView, so calls that reach listView need a prior forward showView.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;
import static pl.dormezo.hyperon.common.utils.LoginHelper.getCurrentUserName;
import static pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox.openConfirm;
import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.ui.UIUtils.setMainContent;
import static pl.dormezo.mpp.ui.bus.event.Event.newShowEvent;

import com.vaadin.server.Sizeable.Unit;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.hyperon.core.rebase.RebaseService;
import io.oblevik.runtime.model.MpTreeDomain;
import pl.dormezo.hyperon.ui.component.dialog.AbstractProcess;
import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox.InfoDialogBoxBuilder;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionEditionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionVersionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionConcurrentPublishException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionInvalidStatusException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionNoSessionException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeChildrenProviderFactory;
import pl.dormezo.mpp.ui.domain.view.domaintree.NodeFactory;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;

/**
 * UIScope gives each browser UI its own presenter, so listView and toRebase are per UI rather than
 * shared between users.
 */
@UIScope
@SpringComponent
@Navigateable("/sessions/sessionDetails")
public class WorkSessionElementListPresenter implements ShowablePresenter, HyperonEventListener {

	private static final Logger log = LoggerFactory.getLogger(WorkSessionElementListPresenter.class);

	@Autowired
	private EventBus eventBus;
	@Autowired
	private EventBusGlobal eventBusGlobal;
	@Autowired
	private WorkSessionService workSessionService;
	@Autowired
	private MppFacade facade;
	@Autowired
	private DomainElementService domainService;
	@Autowired
	private PerspectiveProvider perspectiveProvider;
	@Autowired
	private AccessByProfileService profileAccessService;
	@Autowired
	private NodeChildrenProviderFactory domainElementsProvider;
	@Autowired
	private SessionTagRightsChecker tagRightsChecker;
	@Autowired
	private GuiStorage guiStorage;
	@Autowired
	private WorkSessionBinder bindHelperService;
	@Autowired
	private RegionVersionService regionVersionService;
	@Autowired
	private RebaseService rebaseService;

	/**
	 * Null until the first forward showView. Back navigation keeps the existing instance and its
	 * state.
	 */
	private WorkSessionElementsListView listView;

	/**
	 * Falls back to false when the property is not set. The view reads it through
	 * isMessageRequired.
	 */
	@Value("${mpp.session.message.required:false}")
	private boolean messageRequired;

	/**
	 * Written on the background thread by RebaseProgress.runProcess and read by processRebase
	 * after the progress window closes. It keeps the result of the last rebase search.
	 */
	private RebaseStatus toRebase;

	/**
	 * Registering on the UI event bus is what lets onEvent receive REBASE_NECESSARY and enable the
	 * rebase button.
	 */
	@PostConstruct
	public void registerAsListeners() {
		eventBus.register(this);
	}

	List<WorkSessionElement> getWorkSessionElements(int idWorkSession) {
		return workSessionService.getElementsForWorkSession(idWorkSession);
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// handleGoBack must run first, because it is what sets listView before the view is shown.
		handleGoBack(parameters);
		setMainContent(listView);
	}

	private void handleGoBack(ShowEventParameters parameters) {
		// On forward navigation, getOther() must hold a WorkSession, since the cast fails
		// otherwise. On back navigation the old view is reused and only its buttons are refreshed.
		if (!isBackNavigation(parameters)) {
			WorkSession workSession = (WorkSession)parameters.getOther();
			listView = new WorkSessionElementsListView(this, workSession);
		} else {
			listView.updateButtons();
		}
	}

	private boolean isBackNavigation(ShowEventParameters parameters) {
		return parameters.isFireFromBack();
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// Opening session details leaves the navigation tree where it is.
		return UpdateTreeParameters.createUnchangedPath();
	}

	void itemSelected(WorkSessionElement element) {
		// The lookups run inside computeWithBoundSession with flag false. The callback returns
		// null only because it has to return a value.
		bindHelperService.computeWithBoundSession(false, () -> {
			boolean found = true;
			// found stays true for parameters and functions, because their handlers show their own
			// warnings. A deleted domain object, or any other element type, has nothing to open
			// and gets the generic not-found notification.
			switch (element.getElementType()) {
				case PARAMETER:
					processParameter(element);
					break;
				case FUNCTION:
					processFunction(element);
					break;
				case DOMAIN_OBJECT:
					if (element.getOperation() == MpOperation.DELETE) {
						found = false;
					} else {
						processDomainObject(element.getElementId());
					}
					break;
				default:
					found = false;
					break;
			}
			processNoObject(found);
			return null;
		});
	}

	void publishChanges(int sid, String message) {
		log.info("publishing session: {}", sid);
		// Publishing goes ahead only when the region version check passes. For example, an invalid
		// result shows its HTML errors in a dialog and nothing is published.
		RegionVersionEditionValidationResult versionValidationResult = regionVersionService.isRegionVersionEditionDisabled(sid);
		if (versionValidationResult.isValid()) {
			publishSession(sid, message);
		} else {
			log.debug("validation failed");
			showErrors(versionValidationResult);
		}
	}

	private void publishSession(final int sid, final String sessionMsg) {
		// The window must be a GuiChangedElementController, because PublishProgress casts it to
		// that type for facade.publishWorkSession.
		ProcessProgressWindow progress = new GuiChangedElementController(message("workSession.details.publishDialog.title"),
				eventBus);
		// The security context is read on the UI thread and handed to the background process. A
		// null context stops the publish before any window is shown or work starts.
		final SecurityContext sc = prepareContext();
		if (null == sc) {
			Notification.show(message("common.authorization.problem"));
			return;
		}

		// The publish progress window stays hidden, unlike rebase, which shows its window.
		progress.setVisible(false);
		// The profile code is read here, on the request thread, and stored in the process rather
		// than read again in the background.
		progress.runProgress(new PublishProgress(progress, sc, UI.getCurrent(), sid, sessionMsg,
				getCurrentProfileCode()));
	}

	private SecurityContext prepareContext() {
		return SecurityHelper.getSecurityContext();
	}

	/**
	 * Returns an empty list when the user holds every right, and at most three messages otherwise.
	 * The parameter and profile texts are HTML-escaped and the function text is not. The profile
	 * loop stops at the first profile without write access, so it names only that one profile.
	 */
	List<String> checkRightsToSessionElements(final int sid) {
		final List<String> messages = new ArrayList<>();
		if (!tagRightsChecker.hasParametersWriteAccess(sid)) {
			messages.add(escapeHtml4(message("parametrization.parameters.noRights.msg")));
		}
		if (!tagRightsChecker.hasFunctionsWriteAccess(sid)) {
			messages.add(message("parametrization.functions.noRights.msg"));
		}
		for (String profile : workSessionService.findProfilesForSession(sid)) {
			if (!profileAccessService.isWriteRight(profile)) {
				messages.add(escapeHtml4(message("workSession.details.profile.noRights.msg", profile)));
				break;
			}
		}

		return messages;
	}

	void rejectChanges(final int idWorkSession, final String message) {
		log.info("Reject changes...");
		rejectSession(idWorkSession, message);
	}

	/**
	 * On success it returns to the session list and fires a global change event under the current
	 * user name. A session that is stale or already gone gives a warning and the same navigation.
	 * Any other exception is logged and rethrown to the caller.
	 */
	private void rejectSession(final int idWorkSession, final String sessionMsg) {
		try {
			workSessionService.rejectWorkSession(idWorkSession, sessionMsg, getCurrentProfileCode());
			eventBus.fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, null));
			eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
			Notification.show(message("workSession.undo.success"));
		} catch (WorkSessionInvalidStatusException | WorkSessionNoSessionException e) {
			log.error("", e);
			Notification.show(message("workSession.session.staleData"), Notification.Type.WARNING_MESSAGE);
			eventBus.fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, null));
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}
	}

	void rejectOperation(WorkSessionElement element) {
		log.debug("enter rejectOperation");
		// Only this one element is reverted. The list is then reloaded so the reverted row
		// disappears, and global listeners are told that parameters or functions changed.
		facade.revertSessionElements(List.of(element), getCurrentProfileCode());
		listView.reloadData();
		eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
		log.debug("leave rejectOperation");
	}

	private void processDomainObject(int id) {
		// The current version is looked up for this user and profile. An empty result means the
		// element is not visible now, and the user gets a warning instead of a tree jump.
		Optional<DomainElementDto> possibleElement = domainService.findCurrentlyVisibleElementBy(id,
				getCurrentUserName(), getCurrentProfileCode());
		if (!possibleElement.isPresent()) {
			Notification.show(message("workSession.element.domain.noCurrent"), Notification.Type.WARNING_MESSAGE);
		} else {
			DomainElementDto element = possibleElement.get();
			processFoundDomainElement(id, element);
		}

	}

	private void processFoundDomainElement(int id, DomainElementDto element) {
		// The tree node is opened only when the element belongs to the active profile, labelled as
		// "code - name". An element from another profile produces a warning that names that
		// profile.
		if (element.getProfileCode().equals(getCurrentProfileCode())) {
			String elementPath = domainService.getFullPathToElement(id, false);
			new DomainTreeAction(eventBus,
					NodeFactory.createElementNode(elementPath, id, element.getCode() + " - " + element.getName(),
							MpTreeDomain.fullTokenResolver(element.getCollectionCode(), element.getCode()), domainElementsProvider.getElementsProvider(getCurrentProfileCode()))
			).process();
		} else {
			Notification.show(message("workSession.element.changedInOtherProfile", element.getProfileCode()),
					Notification.Type.WARNING_MESSAGE);
		}
	}

	private void processFunction(WorkSessionElement element) {
		int id = element.getElementId();
		String code = element.getElementCode();
		// A deleted function has no current version, so -1 goes in place of its current id. The
		// details screen is then opened from the session element's id and code alone.
		if (MpOperation.DELETE == element.getOperation()) {

			eventBus.fireEvent(newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(id, code, -1)));
		} else {
			// A function that still exists is resolved by code in the active profile. A null
			// result means it is not currently visible, and the user is warned instead of
			// navigating.
			FunctionDto function = perspectiveProvider.getFunction(code, getCurrentProfileCode());
			if (function != null) {
				eventBus.fireEvent(
						newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(id, function.getCode(), function.getId()))
				);
			} else {
				Notification.show(message("workSession.element.function.noCurrent"), Notification.Type.WARNING_MESSAGE);
			}
		}
	}

	private void processParameter(WorkSessionElement element) {
		int id = element.getElementId();
		String code = element.getElementCode();
		// Deleted parameters use the same -1 convention as deleted functions.
		if (MpOperation.DELETE == element.getOperation()) {

			eventBus.fireEvent(newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(id, code, -1)));
		} else {
			// The profile code comes from guiStorage directly, which is the same value
			// getCurrentProfileCode returns.
			ParameterDto p = perspectiveProvider.getParameter(code, guiStorage.getCurrentProfileCode());
			if (p != null) {
				eventBus.fireEvent(newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(id, code, p.getId()))
				);
			} else {
				Notification.show(message("workSession.element.parameter.noCurrent"), Notification.Type.WARNING_MESSAGE);
			}
		}
	}

	private void processNoObject(boolean found) {
		if (!found) {
			Notification.show(message("workSession.details.objectNotFound"));
		}
	}

	/**
	 * The validation HTML is shown in a read-only rich text area that fills the dialog body.
	 */
	private void showErrors(final RegionVersionEditionValidationResult result) {
		final VerticalLayout layout = new VerticalLayout();
		layout.setHeight(100, Unit.PERCENTAGE);
		layout.setWidth(100, Unit.PERCENTAGE);

		final RichTextArea editedValue = new RichTextArea();
		editedValue.setHeight(100, Unit.PERCENTAGE);
		editedValue.setWidth(100, Unit.PERCENTAGE);
		editedValue.setValue(result.getHtmlError());
		editedValue.setReadOnly(true);

		layout.addComponent(editedValue);
		layout.setExpandRatio(editedValue, 0.9f);
		new InfoDialogBoxBuilder()
				.withCaption(message("workSession.publish.errorsDialog.title")).withBody(layout)
				.build().open();
	}

	/**
	 * True only when the UI event bus has history to go back to. processBack does nothing
	 * otherwise.
	 */
	public boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	public void processBack() {
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

	/**
	 * Background rebase search. It stores what it finds in toRebase, then fires a global event and
	 * closes the window while holding the session lock. Closing the window triggers the handler
	 * set in rebase, which then shows the result.
	 */
	class RebaseProgress extends AbstractProcess {
		private int sid;
		private ProcessProgressWindow window;

		RebaseProgress(ProcessProgressWindow window, SecurityContext sc, UI ui, int sid) {
			super(window, sc, ui);
			this.sid = sid;
			this.window = window;
		}

		@Override
		protected void preProcess() {
		}

		@Override
		protected void runProcess(ProcessProgressListener listener) {
			try {
				toRebase = rebaseService.findElementsToRebase(sid, listener);
				// This code runs off the request thread, so the VaadinSession lock has to be taken
				// before firing UI-affecting events or closing the window. The finally block
				// releases the lock even if closing throws.
				VaadinSession session = UI.getCurrent().getSession();

				session.getLockInstance().lock();
				try {
					eventBusGlobal.fireEvent(Event.parFunChanged("PUBLISH"));
					window.close();
				} finally {
					session.getLockInstance().unlock();
				}
			} catch (RuntimeException e) {
				// Only RuntimeException is caught. The window is closed inside
				// UIRepaintUtil.repaint, so the error notification reaches the client.
				log.error("", e);
				UIRepaintUtil.repaint(() -> {
					// Closing must not run processRebase, which needs the rebase status that failed here.
					window.withHandler(null);
					window.close();
					Notification.show("error: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
				});
			}
		}

		@Override
		protected void postProcess() {
		}
	}

	void rebase(int sid) {
		// The progress window is shown while the search runs. The handler is registered before
		// runProgress, so a successful close leads on to processRebase.
		ProcessProgressWindow progress =
				new ProcessProgressWindow(message("workSession.rebase.dialog.title"));
		SecurityContext sc = prepareContext();
		if (null == sc) {
			Notification.show(message("common.authorization.problem"));
			return;
		}

		progress.setVisible(true);
		progress.withHandler(result -> processRebase());

		progress.runProgress(new RebaseProgress(progress, sc, UI.getCurrent(), sid));
	}

	private void processRebase() {
		// When rebase is possible, a 780 by 400 confirmation opens, and accepting rebases the
		// elements and disables the button. When it is not possible, an info dialog shows the same
		// layout and disables the button when closed. Declining the confirmation leaves the button
		// enabled.
		if (toRebase.isRebasePossible()) {
			openConfirm(message("workSession.rebase.title"), listView.createLayout(toRebase), 780, 400, result -> {
				if (result) {
					rebaseService.rebaseElements(toRebase);
					listView.setEnableRebase(false);
				}
			});
		} else {
			new InfoDialogBoxBuilder()
					.withCaption(message("workSession.rebase.title"))
					.withBody(listView.createLayout(toRebase))
					.withHandler(() -> listView.setEnableRebase(false))
					.withWidth(780).withHeight(400).withUnit(Unit.PIXELS).withResizable(true)
					.build().open();
		}
	}

	/**
	 * Background publish of one session under the profile code captured on the UI thread. The
	 * facade reports progress both to the listener and to the window, which is why the window must
	 * be a GuiChangedElementController.
	 */
	class PublishProgress extends AbstractProcess {

		private final int sid;
		private final ProcessProgressWindow window;
		private final String sessionMsg;
		private final String profileCode;

		PublishProgress(ProcessProgressWindow window, SecurityContext sc, final UI ui, int sid,
						final String sessionMsg, final String profileCode) {
			super(window, sc, ui);
			this.sid = sid;
			this.window = window;
			this.sessionMsg = sessionMsg;
			this.profileCode = profileCode;
		}

		@Override
		protected void preProcess() {
		}

		@Override
		protected void runProcess(ProcessProgressListener listener) {
			try {
				facade.publishWorkSession(profileCode, sid, sessionMsg, (GuiChangedElementController) window, listener);
				// Success is handled like rebase: a global PUBLISH change event is fired and the
				// window is closed under the session lock.
				VaadinSession session = UI.getCurrent().getSession();

				session.getLockInstance().lock();
				try {
					eventBusGlobal.fireEvent(Event.parFunChanged("PUBLISH"));
					window.close();
				} finally {
					session.getLockInstance().unlock();
				}
			} catch (WorkSessionInvalidStatusException | WorkSessionNoSessionException e) {
				log.error("", e);
				closeWindow();
				UIRepaintUtil.repaint(() -> {
					Notification.show(message("workSession.session.staleData"), Notification.Type.WARNING_MESSAGE);
					eventBus.fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, null));
				});
			} catch (WorkSessionConcurrentPublishException e) {
				log.error("", e);
				closeWindow();
				UIRepaintUtil.repaint(() -> Notification.show(message("workSession.session.concurrentPublish"),
						Notification.Type.WARNING_MESSAGE));
			} catch (RuntimeException e) {
				log.error("", e);
				closeWindow();
				UIRepaintUtil.repaint(() -> {
					Notification.show("error: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
					listView.reloadData();
				});
			}
		}

		private void closeWindow() {
			// This takes the same session lock as the success path, because it is called from the
			// background thread.
			VaadinSession session = UI.getCurrent().getSession();
			session.getLockInstance().lock();
			try {
				window.close();
			} finally {
				session.getLockInstance().unlock();
			}
		}

		@Override
		protected void postProcess() {
		}
	}

	@Override
	public void onEvent(Event event) {
		// Only REBASE_NECESSARY is handled here; every other event type is ignored.
		if (event.getType() == Event.Type.REBASE_NECESSARY) {
			listView.setEnableRebase(true);
		}
	}

	Collection<MpOperation> getOperations() {
		// Every MpOperation constant, in declaration order.
		return Arrays.asList(MpOperation.values());
	}

	Collection<MpElementType> getElementTypes() {
		// Every MpElementType constant, in declaration order.
		return Arrays.asList(MpElementType.values());
	}

	public String getCurrentProfileCode() {
		// This profile code drives the lookups, reverts and publishes above.
		return guiStorage.getCurrentProfileCode();
	}

	public boolean isMessageRequired() {
		return messageRequired;
	}
}
