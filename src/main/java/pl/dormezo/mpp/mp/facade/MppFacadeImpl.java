/*
 * Coordinates work session publishing, cohesion checks and reverts, and the assignment, detaching
 * and cloning of region versions for parameters and functions, delegating the actual changes to
 * injected services and cache managers. To publish, the work session is checked element by element
 * against the current head. The result is three sets: changed elements, domain elements to rebase
 * and cohesion conflicts. A ProcessHandler is then built and either run at once, when all three
 * sets are empty, or handed to a ChangedElementController to decide. The handler publishes under
 * the global HyperonLock.LOCK and a per-session lock, then refreshes the parameter and function
 * caches. Parameter and function region changes run inside a SessionManager group that is opened
 * before the work and closed in a finally block.
 */
package pl.dormezo.mpp.mp.facade;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.mp.HyperonLock;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.exception.parameter.AliasRegionVersionChangeNotAllowedException;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.CohesionConflictElement;
import pl.dormezo.mpp.mp.api.dto.worksession.ConflictReason;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionCohesionVerificationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.exception.RevertSessionElementException;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.FilterFromSessionOrHead;
import pl.dormezo.mpp.mp.service.function.FunctionRegionDetacher;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.helper.ParamInfoOrigin;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.RegionVersionService;
import pl.dormezo.mpp.mp.service.util.DiffUtil;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.LoggingProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ForceProcessChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionConcurrentPublishException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil;
import pl.dormezo.mpp.session.domain.check.DomainStateCheckerFacade;

/**
 * Implements MppFacade interface. Wires up all services.
 *
 * @see MppFacade
 */
@Service
public class MppFacadeImpl implements MppFacade, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(MppFacadeImpl.class);

	/**
	 * Compared with workSessionService.getWorkSessionId() in rejectWorkSessionIfEmpty; when they
	 * are equal, no session is inspected or rejected.
	 */
	private static final int MISSING_SESSION_ID = -1;
	/**
	 * Map key under which getGroups files every element whose group id is null;
	 * wasDeletedWithoutGroupInThisSession reads that bucket back.
	 */
	private static final int NO_GROUP = -1;
	/**
	 * Reason text passed to rejectWorkSession when cloning a region version leaves the current
	 * work session with no elements.
	 */
	private static final String REJECT_EMPTY_WORKSESSION_MESSAGE = "Reject work session. No elements to publish";

	@Autowired
	private WorkSessionService workSessionService;

	@Autowired
	private PerspectiveProvider perspectiveProvider;

	@Autowired
	private ParamCacheManager paramCacheManager;

	@Autowired
	private FunctionCacheManager functionCacheManager;

	@Autowired
	private VersionCacheManager versionCacheManager;

	@Autowired
	private DomainElementService deService;

	@Autowired
	private DomainCacheService dcService;

	@Autowired
	private DomainElementDao deDao;

	/**
	 * Only its isSameDate is used here, to compare the publish date captured at validation with
	 * the one seen under the lock.
	 */
	@Autowired
	private DiffUtil util;

	@Autowired
	private DomainStateCheckerFacade domainStateCheckerFacade;

	/**
	 * Runs the clone of a region version with a work session bound for the duration of the call.
	 */
	@Autowired
	private WorkSessionBinder workSessionBinder;

	/**
	 * Filled by setApplicationContext; cloning looks up RegionVersionService from it on each call
	 * instead of through an injected field.
	 */
	private ApplicationContext applicationContext;

	@Autowired
	private ParameterManager parameterManager;

	@Autowired
	private FunctionManager functionManager;

	@Autowired
	private RegionService regionService;

	@Autowired
	private FunctionRegionDetacher functionRegionDetacher;

	/**
	 * Replaces the DiffUtil whose date comparison decides whether publishSession throws
	 * WorkSessionConcurrentPublishException.
	 */
	public void setDiffUtil(DiffUtil util) {
		this.util = util;
	}

	/**
	 * Collects every parameter flagged as slave and throws with all of their codes at once. For
	 * example, with three parameters of which two are slaves, the exception carries both codes and
	 * nothing is versioned. An empty list passes.
	 */
	private static void checkContainsAliases(List<ParameterDto> parameters) {
		Set<ParameterDto> aliases = parameters.stream().filter(ParameterDto::isSlave).collect(Collectors.toSet());
		if (!aliases.isEmpty()) {
			Set<String> codes = aliases.stream().map(ParameterDto::getCode).collect(Collectors.toSet());
			throw new AliasRegionVersionChangeNotAllowedException(codes);
		}
	}

	/**
	 * Groups elements by group id, with a null id mapped to NO_GROUP, keeping input order within
	 * each list. For example, ids 7, 7 and null give {7=[a, b], -1=[c]}. The map is built from the
	 * same list that the checks iterate, so every non-null group id of those elements is a key.
	 */
	private static Map<Integer, List<WorkSessionElement>> getGroups(List<WorkSessionElement> sessionElements) {
		return sessionElements.stream()
				.collect(Collectors.groupingBy(e -> Optional.ofNullable(e.getGroupId()).orElse(NO_GROUP)));
	}

	/**
	 * Reverts the given elements one after another in a single transactional call. The first
	 * failure stops the loop and is rethrown as RevertSessionElementException carrying that
	 * element's id and session id, with the original exception as cause. An empty list only logs a
	 * count of zero.
	 */
	@Transactional
	@Override
	public void revertSessionElements(List<WorkSessionElement> elements, String currentProfileCode) {
		log.info("enter revert session elements, count: {}", elements.size());
		for (WorkSessionElement element : elements) {
			try {
				revertSessionElement(element, currentProfileCode);
			} catch (Exception e) {
				throw new RevertSessionElementException(element.getElementId(), element.getSessionId(), e);
			}
		}
	}

	/**
	 * A grouped element is expanded to every member of its group through findAllInGroup, so
	 * reverting one part of a group reverts all of it. An ungrouped element reverts only itself.
	 */
	private void revertSessionElement(WorkSessionElement element, String currentProfileCode) {
		log.info("enter revert session element: {}", element);

		List<WorkSessionElement> allInGroup = new ArrayList<>();
		if (element.getGroupId() != null) {
			allInGroup = workSessionService.findAllInGroup(element.getGroupId());
		} else {
			allInGroup.add( element);
		}

		// The group dump is built only for groups of more than one element, and only when debug
		// logging is on, so Printer is not called otherwise.
		if (allInGroup.size() > 1 && log.isDebugEnabled()) {
			log.debug("reverting all elements from group [{}]: {}", element.getGroupId(), Printer.print(allInGroup, "group"));
		}

		for (WorkSessionElement e : allInGroup) {
			revertElement(element, e, currentProfileCode);
		}
	}

	/**
	 * Dispatches on the group member's type, taking operation and id from that member. For
	 * DOMAIN_OBJECT the session id comes from the element originally requested, not from the
	 * member. Any type other than the four handled ones throws OblevikRuntimeException.
	 */
	private void revertElement(WorkSessionElement element, WorkSessionElement groupElement, String currentProfileCode) {
		MpOperation operation = groupElement.getOperation();
		int id = groupElement.getElementId();
		MpElementType type = groupElement.getElementType();
		if (type == MpElementType.PARAMETER) {
			revertParameterElement(operation, id, currentProfileCode, groupElement.getSessionId());
		} else if (type == MpElementType.FUNCTION || type == MpElementType.FLOW) {
			revertFunctionElement(operation, id, groupElement.getSessionId());
		} else if (type == MpElementType.DOMAIN_OBJECT) {
			revertDomainObjectElement(operation, id, element.getSessionId(), currentProfileCode);
		} else {
			throw new OblevikRuntimeException("revert session element not implemented for: " + type);
		}
	}

	/**
	 * Delegates with no profile, no message and a null controller; the next overload then supplies
	 * a FakeProcessProgressListener, and the full method swaps the null controller for
	 * ForceProcessChangedElementController.
	 */
	@Override
	public void publishWorkSession(int sid) {
		publishWorkSession(null, sid, null);
	}

	/**
	 * Publishes with a message but no profile and no controller, reporting progress to a
	 * FakeProcessProgressListener.
	 */
	@Override
	public void publishWorkSession(int sid, String sessionMsg) {
		publishWorkSession(null, sid, sessionMsg, null, new FakeProcessProgressListener());
	}

	@Override
	public void publishWorkSession(String profileCode, int sid, ChangedElementController changesController) {
		publishWorkSession(profileCode, sid, null, changesController, new FakeProcessProgressListener());
	}

	@LogExecutionTime
	@Override
	public void publishWorkSession(
			String profileCode, int sid, String sessionMsg,
			ChangedElementController changesController,
			ProcessProgressListener listener
	) {
		log.info("starting publishing work session, sid={}", sid);
		// The open check runs before any validation, and publishSession repeats it under the lock
		// because the session can change while a controller is deciding.
		workSessionService.isOpen(sid);

		// Without a controller, a ForceProcessChangedElementController makes the decision when
		// conflicts are found.
		if (changesController == null) {
			changesController = new ForceProcessChangedElementController();
		}

		Set<WorkSessionChangedElementDto> changedElements = new HashSet<>();
		Set<WorkSessionChangedElementDto> toRebaseElements = new HashSet<>();
		// Baseline for concurrent publish detection. publishSession compares it with a fresh
		// maximum and throws if another publish has moved it in the meantime.
		Date startPublishDate = workSessionService.findMaxPublishDate();
		log.debug("found publishing start date:{}", startPublishDate);

		final List<WorkSessionElement> sessionElements = workSessionService.getElementsForWorkSession(sid);
		log.debug("publishing {} session elements", sessionElements.size());
		// Validation reports head positions 1 to n below, and publish later reports
		// session.getElements().size() + 1 for the cache refresh; for example, 3 elements give a
		// total of 7.
		final int totalElementsCount = sessionElements.size() * 2 + 1;
		log.debug("setting {} as total elements count for listener", totalElementsCount);
		listener.setHeadTotal(totalElementsCount);

		// When the controller does not need details, conflicts are still recorded but no
		// WorkSessionChangedElementDto is fetched, so changedElements and toRebaseElements stay
		// empty.
		boolean needDetails = changesController.needDetails();
		Set<CohesionConflictElement> cohesionConflictElements = new HashSet<>();

		Map<Integer, List<WorkSessionElement>> groups = getGroups(sessionElements);
		int current = 1;
		for (WorkSessionElement element : sessionElements) {
			log.trace("verifying session element:{}", element);
			listener.processHeadPosition(current++, Messages.message("workSession.validation", element.getElementCode()));
			// Each check adds to cohesionConflictElements as a side effect and may also return a
			// DTO. Types outside these four cases fall through without a check here.
			switch (element.getElementType()) {
				case PARAMETER:
					checkForParameterChanges(sid, element, needDetails, cohesionConflictElements, groups)
							.ifPresent(changedElements::add);
					break;
				case FUNCTION:
				case FLOW:
					checkForFunctionChanges(sid, element, needDetails, cohesionConflictElements, groups)
							.ifPresent(changedElements::add);
					break;
				case DOMAIN_OBJECT:
					checkForDomainProblems(sid, sessionElements, element, needDetails, cohesionConflictElements)
							.ifPresent(toRebaseElements::add);
					break;
			}
		}

		// The handler is built before any decision so the controller can start the publish later
		// through it, with the parameters captured now, including startPublishDate.
		ProcessHandler handler = createSessionPublishProcess(sid, sessionMsg, listener, startPublishDate, profileCode);
		changesController.setHandler(handler);
		// Only a fully clean result publishes directly; any change, rebase or conflict goes to the
		// controller, which may or may not call the handler with true.
		if (changedElements.isEmpty() && toRebaseElements.isEmpty() && cohesionConflictElements.isEmpty()) {
			log.info("nothing was changed, starting session publish process");
			handler.handleProcess(true);
		} else {
			log.debug("decision is needed for processing session publication");
			changesController.makeDecisionIfShouldBeProcess(changedElements, toRebaseElements, cohesionConflictElements);
		}
	}

	@LogExecutionTime
	@Override
	public WorkSessionCohesionVerificationResult verifyWorkSessionCohesion(int sid) {
		log.info("Work session cohesion verification started, sid={}", sid);
		workSessionService.isOpen(sid);
		Set<WorkSessionChangedElementDto> changedElements = new HashSet<>();
		Set<WorkSessionChangedElementDto> toRebaseElements = new HashSet<>();
		final List<WorkSessionElement> sessionElements = workSessionService.getElementsForWorkSession(sid);
		boolean needDetails = true;
		Map<Integer, List<WorkSessionElement>> groups = getGroups(sessionElements);
		Set<CohesionConflictElement> cohesionConflictElements = new HashSet<>();
		for (WorkSessionElement element : sessionElements) {
			switch (element.getElementType()) {
				case PARAMETER:
					checkForParameterChanges(sid, element, needDetails, cohesionConflictElements, groups)
							.ifPresent(changedElements::add);
					break;
				case FUNCTION:
				case FLOW:
					checkForFunctionChanges(sid, element, needDetails, cohesionConflictElements, groups)
							.ifPresent(changedElements::add);
					break;
				case DOMAIN_OBJECT:
					checkForDomainProblems(sid, sessionElements, element, needDetails, cohesionConflictElements)
							.ifPresent(toRebaseElements::add);
					break;
				default:
					throw new IllegalStateException("Unexpected value: " + element.getElementType());
			}
		}
		return new WorkSessionCohesionVerificationResult(
				Collections.unmodifiableSet(changedElements),
				Collections.unmodifiableSet(toRebaseElements),
				Collections.unmodifiableSet(cohesionConflictElements)
		);
	}

	/**
	 * The returned handler captures all arguments; calling it with false does nothing, and with
	 * true it runs publishSession.
	 */
	private ProcessHandler createSessionPublishProcess(
			int sid, String sessionMsg, ProcessProgressListener listener, Date startPublishDate, String currentProfileCode
	) {
		return process -> {
			if (process) {
				publishSession(sid, sessionMsg, listener, startPublishDate, currentProfileCode);
			}
		};
	}

	/**
	 * Holding the global HyperonLock.LOCK monitor, this compares publish dates, re-checks that the
	 * session is open, takes the per-session lock and publishes. The session lock is released in
	 * finally even if the publish throws. Completion is reported after the monitor is left, and
	 * only when nothing threw.
	 */
	private void publishSession(int sid, String sessionMsg, ProcessProgressListener listener, Date startPublishDate, String currentProfileCode) {
		synchronized (HyperonLock.LOCK) {
			Date currentPublishDate = workSessionService.findMaxPublishDate();
			// If the maximum was T1 at validation but another session published at T2 before the
			// handler ran, the dates differ and the publish is refused.
			if (!util.isSameDate(startPublishDate, currentPublishDate)) {
				String msg = "publish date has changed: was " + startPublishDate + " is " + currentPublishDate;
				log.error(msg);
				throw new WorkSessionConcurrentPublishException(msg);
			}
			workSessionService.isOpen(sid);
			workSessionService.acquireWorkSessionLock(sid);
			try {
				publish(sid, sessionMsg, listener, currentProfileCode);
			} finally {
				workSessionService.releaseWorkSessionLock(sid);
			}
		}
		listener.processIsFinished(Messages.message("workSession.publish.process.finished", sid));
	}

	/**
	 * Resolves the head parameter for the element's region version, or the global head when the
	 * element has none, and then applies the shared change rules.
	 */
	private Optional<WorkSessionChangedElementDto> checkForParameterChanges(
			int sid, WorkSessionElement element, boolean needDetails,
			Set<CohesionConflictElement> cohesionConflictElements, Map<Integer, List<WorkSessionElement>> groups
	) {
		Optional<GroupElement> head = getHeadParameterWithElementRegionVersion(element).map(GroupElement.class::cast);
		return checkForElementChanges(sid, element, needDetails, cohesionConflictElements, groups, head);
	}

	/**
	 * Same as the parameter check, but resolves the head function; it is used for both FUNCTION
	 * and FLOW elements.
	 */
	private Optional<WorkSessionChangedElementDto> checkForFunctionChanges(
			int sid, WorkSessionElement element, boolean needDetails,
			Set<CohesionConflictElement> cohesionConflictElements, Map<Integer, List<WorkSessionElement>> groups
	) {
		Optional<GroupElement> head = getHeadFunctionWithElementRegionVersion(element).map(GroupElement.class::cast);
		return checkForElementChanges(sid, element, needDetails, cohesionConflictElements, groups, head);
	}

	/**
	 * Three cases are handled. An update or delete whose head has vanished is a conflict for the
	 * whole group. A create whose code already has a head is a conflict unless a delete in the
	 * same session removes that head. Anything else with a head whose id differs from the
	 * element's base id counts as modified.
	 */
	private Optional<WorkSessionChangedElementDto> checkForElementChanges(
			int sid, WorkSessionElement element, boolean needDetails,
			Set<CohesionConflictElement> cohesionConflictElements, Map<Integer, List<WorkSessionElement>> groups,
			Optional<GroupElement> head
	) {
		
		// NO_LONGER_AVAILABLE is added for every member of the element's group, or for the element
		// alone, and no details are returned because there is no head to describe.
		if (List.of(MpOperation.DELETE, MpOperation.UPDATE).contains(element.getOperation()) && head.isEmpty()) {
			if(element.getGroupId() != null) {
				groups.get(element.getGroupId()).stream()
						.map(it -> new CohesionConflictElement(it, ConflictReason.NO_LONGER_AVAILABLE))
						.forEach(cohesionConflictElements::add);
			} else {
				cohesionConflictElements.add(new CohesionConflictElement(element, ConflictReason.NO_LONGER_AVAILABLE));
			}
			return Optional.empty();
		}
		if (element.getOperation() == MpOperation.CREATE && head.isPresent()) {
			if(element.getGroupId() != null) {
				
				// A delete in the same group whose base element id equals the existing head's id
				// means this create replaces that head, so it is not a conflict.
				if(groups.get(element.getGroupId()).stream().anyMatch(it -> it.getOperation() == MpOperation.DELETE && it.getBaseElementId() == head.get().getElementId())){
					return Optional.empty();
				}
				
				groups.get(element.getGroupId()).stream()
						.map(it -> new CohesionConflictElement(it, ConflictReason.ALREADY_EXISTS))
						.forEach(cohesionConflictElements::add);
			} else if (wasDeletedWithoutGroupInThisSession(element, groups)) {
				return Optional.empty();
			} else {
				cohesionConflictElements.add(new CohesionConflictElement(element, ConflictReason.ALREADY_EXISTS));
			}
			// Even after an ALREADY_EXISTS conflict, details of the existing head are returned
			// when requested, taken from the head's own session id.
			return needDetails
					? Optional.of(findChangedElementsDetails(
					element.getElementId(), head.get().getElementId(), element.getElementType(), head.get().getElementSid()))
					: Optional.empty();
		}
		// This also covers a create with no head, where the empty Optional passes through. For
		// example, base id 10 with head id 12 adds MODIFIED and, when details are needed, returns
		// the details of element 12.
		return head.filter(it -> isElementChangedInTheMeantime(element, it, sid))
				.map(it -> {
					cohesionConflictElements.add(new CohesionConflictElement(element, ConflictReason.MODIFIED));
					return it;
				})
				.filter(it -> needDetails)
				.map(it -> findChangedElementsDetails(element.getElementId(), it.getElementId(), element.getElementType(), it.getElementSid()));
	}

	/**
	 * True when an ungrouped element of the same code and type has operation DELETE. The create
	 * element sits in the same bucket but never matches itself, because its own operation is
	 * CREATE. It returns false when the session has no ungrouped elements.
	 */
	private boolean wasDeletedWithoutGroupInThisSession(WorkSessionElement element, Map<Integer, List<WorkSessionElement>> groups) {
		// getGroups files every element with a null group id under NO_GROUP.
		List<WorkSessionElement> workSessionElements = groups.get(NO_GROUP);
		if (workSessionElements == null) {
			return false;
		}
		return workSessionElements.stream()
				.filter(it -> Objects.equals(element.getElementCode(), it.getElementCode()))
				.filter(it -> element.getElementType() == it.getElementType())
				.anyMatch(it -> it.getOperation() == MpOperation.DELETE);
	}

	/**
	 * The session element id is used only for the log. The lookup uses the head's id, its type and
	 * the session that produced the head.
	 */
	private WorkSessionChangedElementDto findChangedElementsDetails(int sessionElementId, int elementId, MpElementType elementType,
																	int sessionId) {
		log.debug("additional details are needed for session element with id:{}", sessionElementId);
		return workSessionService.findDetailsOfChangedElements(elementId, elementType, sessionId);
	}

	/**
	 * A change is detected by identity alone: the head id differing from the base id the session
	 * started from. Content is not compared.
	 */
	private boolean isElementChangedInTheMeantime(WorkSessionElement workSessionElement, GroupElement element, int sid) {
		boolean changed = element.getElementId() != workSessionElement.getBaseElementId();
		log.debug("is head element:{} changed comparing to session workSessionElement:{} in session:{} ? {}", element.getElementCode(),
					workSessionElement.getBaseElementId(), sid, changed);
		return changed;
	}

	/**
	 * The profile and path are parsed out of the element code, and the head domain element is
	 * fetched with the session owner's user name. A null head is allowed and passed to the state
	 * checker. An incorrect state adds a DOMAIN conflict, and the returned details go to the
	 * rebase set in both callers.
	 */
	private Optional<WorkSessionChangedElementDto> checkForDomainProblems(
			int sid, List<WorkSessionElement> sessionElements, WorkSessionElement element, boolean needDetails,
			Set<CohesionConflictElement> cohesionConflictElements
	) {
		String userName = getUserNameFromSession(sid);
		String profileCode = getProfile(element.getElementCode());
		log.debug("using username:{} fetched from session", userName);
		DomainElementDto dElement = dcService.getHead(profileCode, userName, getPath(element.getElementCode()), getVersionIdentifier(element, profileCode));
		log.debug("found domain's head element:{}", dElement == null ? null : dElement.getId());
		boolean incorrectState = domainStateCheckerFacade.isInIncorrectState(element, dElement, sessionElements);
		log.debug("is incorrect state? {} for domain element:{}", incorrectState, getId(dElement));
		if (incorrectState) {
			cohesionConflictElements.add(new CohesionConflictElement(element, ConflictReason.DOMAIN));
			return findChangedElementsDetailsIfNeeded(dElement, sid, needDetails, element);
		}
		return Optional.empty();
	}

	/**
	 * With needDetails false this returns empty, even though the caller has already recorded the
	 * DOMAIN conflict.
	 */
	private Optional<WorkSessionChangedElementDto> findChangedElementsDetailsIfNeeded(DomainElementDto headElement,
																						int sid, boolean needDetails,
																						WorkSessionElement element) {
		log.debug("DomainElement id={}, code={} is changed, active head id {}, sessionId={}", element.getElementId(), element.getElementCode(),
				getId(headElement), sid);
		if (needDetails) {
			return getChangedDomainElementDetails(headElement, element);
		}
		return Optional.empty();
	}

	/**
	 * A surviving head yields the details of that changed element; a missing head yields the
	 * details of the deleted element, looked up by code and base id.
	 */
	private Optional<WorkSessionChangedElementDto> getChangedDomainElementDetails(DomainElementDto headElement, WorkSessionElement element) {
		log.debug("additional details are needed for domain element:{}", getId(headElement));
		if (headElement != null) {
			return Optional.ofNullable(workSessionService.findDetailsOfChangedElements(headElement.getId(), MpElementType.DOMAIN_OBJECT,
					headElement.getSessionId()));
		}
		return Optional.ofNullable(workSessionService.findDetailsOfDeletedElements(element.getElementCode(), element.getBaseElementId()));
	}

	/**
	 * Gives a null id for a null element so it can be logged.
	 */
	private Integer getId(DomainElementDto dElement) {
		return dElement == null ? null : dElement.getId();
	}

	/**
	 * Returns the element's region version identifier for the given profile, or null when it has
	 * none.
	 */
	private RegionVersionIdentifier getVersionIdentifier(WorkSessionElement element, String profileCode) {
		return element.getVersionIdentifier(profileCode).orElse(null);
	}

	/**
	 * A missing session gives a null user name, which is passed on as is to the head lookup.
	 */
	private String getUserNameFromSession(int sid) {
		WorkSession workSession = workSessionService.get(sid);
		return Objects.isNull(workSession) ? null : workSession.getUserName();
	}

	private String getProfile(String elementCode) {
		return WorkSessionUtil.getProfileFromDomainElement(elementCode);
	}

	private String getPath(String elementCode) {
		return WorkSessionUtil.getPathFromDomainElement(elementCode);
	}

	/**
	 * Elements without a region version compare against the global head from the perspective
	 * provider; the others compare within the parameter's cached group.
	 */
	private Optional<ParameterDto> getHeadParameterWithElementRegionVersion(WorkSessionElement element) {
		if (element.getRegionVersionId() == null) {
			return getGlobalHeadParameter(element);
		} else {
			return getHeadParameterAttachedToRegion(element);
		}
	}

	private Optional<ParameterDto> getHeadParameterAttachedToRegion(WorkSessionElement element) {
		ParameterGroup group = paramCacheManager.getGroup(element.getElementCode());
		Optional<ParameterDto> head = getHeadParameterAttachedToVersion(element, group);
		if (head.isPresent()) {
			log.debug("returning parameter {} with id:{}", head.get().getCode(), head.get().getId());
		} else {
			log.debug("no head parameter found for element:{}", element.getElementId());
		}
		return head;
	}

	/**
	 * When the group has a head region, the head is searched in that region at the element's
	 * version number. If there is no head region, or that search finds nothing, Optional.or falls
	 * back to the group's general head.
	 */
	private Optional<ParameterDto> getHeadParameterAttachedToVersion(WorkSessionElement element, ParameterGroup group) {
		return group.getHeadRegion()
					.flatMap(region -> getHeadParameterAttachedToHeadRegion(region.getProfileCode(), element, group, region))
					.or(group::getHead);
	}

	/**
	 * The region's own profile code is passed as the current profile code of the group lookup.
	 */
	private Optional<ParameterDto> getHeadParameterAttachedToHeadRegion(
			String currentProfileCode, WorkSessionElement element, ParameterGroup group, RegionDto region) {
		log.debug("using region:{}", region.getCode());
		String number = getNumber(element);
		log.debug("using version:{}", number);
		return group.getHead(region, number, currentProfileCode);
	}

	private Optional<ParameterDto> getGlobalHeadParameter(WorkSessionElement element) {
		Optional<ParameterDto> head = Optional.ofNullable(perspectiveProvider.getHeadParameter(element.getElementCode()));
		if (head.isPresent()) {
			log.debug("version is null, returning parameter {} with id:{}", head.get().getCode(), head.get().getId());
		} else {
			log.debug("version is null, no head parameter found");
		}
		return head;
	}

	/**
	 * Reads the version number from the version cache and falls back to regionService when the id
	 * is not cached.
	 */
	private String getNumber(WorkSessionElement element) {
		VersionData versionData = versionCacheManager.get(element.getRegionVersionId());
		String number;
		if (versionData == null) {
			RegionVersion ver = regionService.findVersionById(element.getRegionVersionId());
			number = ver.getNumber();
		} else {
			number = versionData.getNumber();
		}
		return number;
	}

	/**
	 * Mirrors the parameter lookup for functions: the global head when there is no region version,
	 * otherwise a lookup in the function group.
	 */
	private Optional<FunctionDto> getHeadFunctionWithElementRegionVersion(WorkSessionElement element) {
		if (element.getRegionVersionId() == null) {
			return getGlobalHeadFunction(element);
		}
		return getHeadFunctionAttachedToVersion(element);
	}

	private Optional<FunctionDto> getHeadFunctionAttachedToVersion(WorkSessionElement element) {
		FunctionGroup group = functionCacheManager.getGroup(element.getElementCode());
		Optional<FunctionDto> head = getHeadFunctionAttachedToVersion(element, group);
		if (head.isPresent()) {
			log.debug("returning function {} with id:{}", head.get().getCode(), head.get().getId());
		} else {
			log.debug("no head function found for session element:{}", element.getElementId());
		}
		return head;
	}

	/**
	 * As for parameters, a search in the head region at the element's version comes first, and the
	 * group's general head is the fallback when that search is empty.
	 */
	private Optional<FunctionDto> getHeadFunctionAttachedToVersion(WorkSessionElement element, FunctionGroup group) {
		return group.getHeadRegion()
					.flatMap(region -> getHeadFunctionAttachedToHeadRegion(region.getProfileCode(), element, group, region))
					.or(group::getHead);
	}

	private Optional<FunctionDto> getHeadFunctionAttachedToHeadRegion(
			String currentProfileCode, WorkSessionElement element, FunctionGroup group, RegionDto region) {
		log.debug("using region:{}", region.getCode());
		String number = getNumber(element);
		log.debug("using version:{}", number);
		return group.getHead(region, number, currentProfileCode);
	}

	/**
	 * Returns empty when the perspective provider has no head function for the code.
	 */
	private Optional<FunctionDto> getGlobalHeadFunction(WorkSessionElement element) {
		Optional<FunctionDto> head = Optional.ofNullable(perspectiveProvider.getHeadFunction(element.getElementCode()));
		if (head.isPresent()) {
			log.debug("version is null, returning function {} with id:{}", head.get().getCode(), head.get().getId());
		} else {
			log.debug("version is null, no head function found for session element:{}", element.getElementId());
		}
		return head;
	}

	/**
	 * Propagation.NEVER requires that no transaction is active when this is called. Alias
	 * parameters of the given masters are versioned along with them, and passing an alias directly
	 * throws AliasRegionVersionChangeNotAllowedException.
	 */
	@Override
	@Transactional(propagation = Propagation.NEVER)
	public void assignRegionVersionsToParametersConsideringAliases(
			List<Integer> pids, 
			List<RegionVersionDto> regionVersions,
			ProcessProgressListener progress, 
			String currentProfileCode
	) {
		List<Integer> ids = getParametersWithAliasesToVersioning(pids);
		
		assignRegionVersionsToParametersInternally(ids, regionVersions, progress, currentProfileCode);
	}

	/**
	 * Each id is read from the parameter cache, and any slave makes the whole call fail before any
	 * change. Aliases found in each master version are filtered through FilterFromSessionOrHead.
	 * Alias ids come first, then the parameter ids; each part is deduplicated as a set, so the
	 * order within a part is not fixed. For example, pids [5, 6] with aliases 8 and 9 of parameter
	 * 5 give 8 and 9, followed by 5 and 6.
	 */
	private List<Integer> getParametersWithAliasesToVersioning(List<Integer> pids) {
		List<ParameterDto> parameters = pids.stream().map(paramCacheManager::get).toList();
		checkContainsAliases(parameters);
		List<ParameterDto> aliases = parameters.stream().flatMap(it -> parameterManager.getAliasesInMasterVersion(it).stream()).toList();
		Set<Integer> fromSessionOrHeadAliasIds = FilterFromSessionOrHead.filter(aliases);
		Set<Integer> parameterIds = parameters.stream().map(ParameterDto::getId).collect(Collectors.toSet());
		return Stream.concat(fromSessionOrHeadAliasIds.stream(), parameterIds.stream())
				.collect(Collectors.toList());
	}

	/**
	 * Assigns versions to exactly the given ids, without the alias check or alias expansion.
	 */
	@Override
	@Transactional(propagation = Propagation.NEVER)
	public void assignRegionVersionsToParameters(List<Integer> pids, List<RegionVersionDto> regionVersions, ProcessProgressListener progress, String currentProfileCode) {
		assignRegionVersionsToParametersInternally(pids, regionVersions, progress, currentProfileCode);
	}

	/**
	 * Opening one SessionManager group makes every change from the prepare and submit steps share
	 * one group; the group is closed in finally even on failure. Prepare produces temporary
	 * ParamInfoOrigin records, submit turns them into the resulting parameters, and those are
	 * written back to the parameter cache.
	 */
	private void assignRegionVersionsToParametersInternally(
			List<Integer> pids, List<RegionVersionDto> regionVersions,
			ProcessProgressListener progress, String currentProfileCode
	) {
		log.info("enter assignRegionVersionsToParameters: \n params  : {}, \n versions: {}", pids, regionVersions);

		long t = System.currentTimeMillis();
		SessionManager.openGroup();
		try {
			List<ParamInfoOrigin> tempParams = parameterManager.prepareToAssignRegionVersion(pids, regionVersions, progress, currentProfileCode);
			List<ParameterDto> params = parameterManager.submitToAssignRegionVersion(tempParams, currentProfileCode);
			paramCacheManager.putAll(params);
		} finally {
			SessionManager.closeGroup();
		}
		log.info("leave assignRegionVersionsToParameters, time={}", System.currentTimeMillis() - t);
	}

	/**
	 * Unlike the parameter variant, this runs inside a transaction, and the progress listener is
	 * optional. Each function gets its own SessionManager group, opened and closed around its
	 * assignment.
	 */
	@Override
	@Transactional
	public void assignRegionVersionsToFunctions(List<Integer> fids, List<RegionVersionDto> regionVersions, ProcessProgressListener progress, String currentProfileCode) {
		log.info("enter assignRegionVersionsToFunctions: \n functions: {}, versions : {}", fids, regionVersions);
		int total = fids.size();
		if (progress != null) {
			progress.setHeadTotal(total);
		}
		int cnt = 0;
		for (Integer fid : fids) {
			if (progress != null) {
				cnt += 1;
				progress.processHeadPosition(cnt, cnt + "/" + total);
			}
			try {
				SessionManager.openGroup();
				assignRegionVersionsToFunction(fid, regionVersions, currentProfileCode);
			} finally {
				SessionManager.closeGroup();
			}

		}
		log.info("leave assignRegionVersionsToFunctions");
	}

	/**
	 * A function that was created in the current session and already belongs to a group is
	 * processed with that group set as current, so the new copies join it. The previous current
	 * group is restored in finally.
	 */
	private void assignRegionVersionsToFunction(int fid, List<RegionVersionDto> regionVersions, String currentProfileCode) {
		WorkSession session = workSessionService.getWorkSession(true);
		WorkSessionElement wse = session.findElement(MpElementType.FUNCTION, fid);
		if (wse != null && wse.getOperation() == MpOperation.CREATE) {
			Integer groupId = wse.getGroupId();
			if (groupId != null) {
				Integer currentGroupId = SessionManager.currentGroupId();
				SessionManager.setCurrentGroupId(groupId);
				try {
					assignRegionVersionsToFunctionInternal(fid, regionVersions, currentProfileCode);
				} finally {
					SessionManager.setCurrentGroupId(currentGroupId);
				}
				return;
			}
		}
		assignRegionVersionsToFunctionInternal(fid, regionVersions, currentProfileCode);
	}

	/**
	 * The function is read from the cache before it is marked for deletion, and that copy is
	 * placed into each target version. With an empty version list, the function is only marked for
	 * deletion.
	 */
	private void assignRegionVersionsToFunctionInternal(int fid, List<RegionVersionDto> regionVersions,
															String currentProfileCode) {
		FunctionDto f = functionCacheManager.get(fid);
		functionManager.markFunctionToDelete(fid);
		for (RegionVersionDto ver : regionVersions) {
			functionManager.copyToRegionVersion(f, ver, true, currentProfileCode);
		}
	}

	@Override
	@Transactional(propagation = Propagation.NEVER)
	public CloneRegionVersionTask cloneRegionVersion(
			RegionVersionDto template, ProcessProgressListener listener,
			String currentProfileCode
	) {
		log.info("enter cloneRegionVersion: template rvid={}, target number {}", template.getId(), template.getNumber());
		// Propagation.NEVER forbids an active transaction here; the clone itself runs with a work
		// session bound by workSessionBinder.
		return workSessionBinder.computeWithBoundSession(true, () -> cloneRegionVersionWithBoundedSession(template, listener, currentProfileCode));
	}

	/**
	 * The source is the cached version with the template's id, and the target is a new version
	 * created from the template with the template's number. Source parameters are prepared and
	 * submitted by regionService, then the version cache is reloaded and the target parameters are
	 * put into the parameter cache.
	 */
	private CloneRegionVersionTask cloneRegionVersionWithBoundedSession(
			RegionVersionDto template,
			ProcessProgressListener listener,
			String currentProfileCode
	) {
		long t = System.currentTimeMillis();
		
		VersionData src = versionCacheManager.get(template.getId());
		RegionVersionDto dst = applicationContext.getBean(RegionVersionService.class).createRegionVersion(template, template.getNumber(), true);
		CloneRegionVersionTask task = new CloneRegionVersionTask(src.toDto(), dst);

		//get params in source version
		List<ParameterDto> params = perspectiveProvider.getParameterView(src.getRegionCode(), src.getNumber(), false, currentProfileCode);
		if (log.isDebugEnabled()) {
			log.debug("params in source version: {}", Printer.print(params, "source params"));
		}
		task.setSourceParameters(params);
		if (listener != null) {
			// One step per source parameter plus three more. For example, 10 parameters give a
			// total of 13.
			listener.setHeadTotal(params.size() + 3);
		}

		List<ParamInfo> preparedParams = parameterManager.prepareToCopyRegionVersion(params, dst, listener, currentProfileCode);
		task.setTemporaryParameters(preparedParams);

		regionService.submitToCopyRegionVersion(task, listener, currentProfileCode);

		applicationContext.getBean(RegionVersionService.class).reloadVersionCache();
		paramCacheManager.putAll(task.getTargetParameters());

		if (listener != null) {
			listener.processIsFinished(Messages.message("regionVersion.clone.finish"));
		}
		
		// If the clone left the current work session without elements, that session is rejected.
		rejectWorkSessionIfEmpty(currentProfileCode);
		
		log.info("leave cloneRegionVersion, time: {}, result: {}", System.currentTimeMillis() - t, task);
		return task;
	}

	/**
	 * The whole detach, including any replacement parameter and entry import, is delegated to
	 * parameterManager.
	 */
	@Override
	@Transactional(propagation = Propagation.NEVER)
	public void detachRegionFromParameter(
			int pid, ParameterDto replacement, ProcessProgressListener listener, ImportParameterEntriesExecutor entriesExecutor,
			String currentProfileCode
	) {
		parameterManager.detachRegion(pid, replacement, listener, entriesExecutor, currentProfileCode);
	}

	/**
	 * Detaches without a replacement parameter and without an entries executor.
	 */
	@Override
	@Transactional(propagation = Propagation.NEVER)
	public void detachRegionFromParameter(int pid, ProcessProgressListener listener, String currentProfileCode) {
		detachRegionFromParameter(pid, null, listener, null, currentProfileCode);
	}

	@Override
	public int detachRegionFromFunctions(List<Integer> fids, ProcessProgressListener listener) {
		// Delegated as a whole to the function region detacher, which returns the count it
		// reports; no transaction attribute is declared here.
		return functionRegionDetacher.detachRegion(fids, listener);
	}

	@Override
	@Transactional(propagation = Propagation.NEVER)
	public int detachRegionFromParameters(List<Integer> pids, ProcessProgressListener listener, String currentProfileCode) {
		if (listener == null) {
			listener = new LoggingProgressListener();
		}
		listener.setHeadTotal(pids.size());
		int cnt = 1;
		int howManyProcessed = 0;
        for (Integer pid : pids) {
			ParameterDto param = paramCacheManager.get(pid);
            if (param.getRegionVersionId() == null) {
				listener.processHeadPosition(cnt++, Messages.message("parametrization.region.no_detach_object",
						Messages.message("parametrization.region.detach_param"), param.getCode()));
            } else {
				listener.processHeadPosition(cnt++, Messages.message("parametrization.region.detach_object",
						Messages.message("parametrization.region.detach_param"), param.getCode()));
				// The wrapper turns the nested detach's head progress into subheading progress of
				// this listener and swallows its finish call, so the outer process is finished
				// only once, after the loop.
				detachRegionFromParameter(pid, null, new SubHeadingWrapper(listener), null, currentProfileCode);
				howManyProcessed++;
			}
		}
		listener.processIsFinished(Messages.message("parametrization.region.detach_finished"));
		return howManyProcessed;
	}

	@Override
	@Transactional(propagation = Propagation.NEVER)
	public void detachRegionFromParametersConsideringAliases(List<Integer> pids, ProcessProgressListener listener, String currentProfileCode) {
		List<Integer> ids = getParametersWithAliasesToVersioning(pids);
		parameterManager.detachRegion(ids, null, listener, null, currentProfileCode);
	}

	/**
	 * Publishes in the transactional service call, then promotes or detaches the published
	 * elements in the caches. The cache refresh must follow the publish so that it sees the
	 * session's final elements. Finally the session is unbound from SessionManager.
	 */
	private void publish(int sid, String sessionMsg, ProcessProgressListener listener, String currentProfileCode) {

		log.debug("enter internal session publish, sid={}", sid);

		StopWatch watch = new StopWatch();
		watch.start();

		WorkSessionJPA session = workSessionService.publishWorkSessionTx(sid, sessionMsg, listener, currentProfileCode);

		refreshParamAndFuncCaches(session);

		// Reports the step after the last publish step, which is position n + 1 of the 2n + 1
		// total set before validation.
		listener.processHeadPosition(session.getElements().size() + 1, "Refresh cache");

		SessionManager.unbind();

		watch.stop();
		log.debug("leave internal session publish, time={} ms", watch.getTotalTimeMillis());
	}

	/**
	 * Only parameters, functions and flows are promoted or detached here; domain object elements
	 * are skipped.
	 */
	private void refreshParamAndFuncCaches(WorkSessionJPA session) {
		log.debug("changing parameter and function statuses");
		for (WorkSessionElementJPA element : session.getElements()) {
			MpElementType type = element.getType();
			MpOperation operation = element.getOperation();
			int elementId = element.getElementId();
			log.debug("managing element:{} of type:{} and operation:{}", elementId, type, operation);
			if (type == MpElementType.PARAMETER) {
				manageParameterBasedOnOperation(operation, elementId);
			}
			if (type == MpElementType.FUNCTION || type == MpElementType.FLOW) {
				manageFunctionBasedOnOperation(operation, elementId);
			}
		}
	}

	/**
	 * A change makes the element the head, a delete detaches it from the head, and any other
	 * operation throws OblevikRuntimeException.
	 */
	private void manageParameterBasedOnOperation(MpOperation operation, int elementId) {
		if (operation.isChange()) {
			parameterManager.markParameterAsHead(elementId);
		} else if (operation.isDelete()) {
			parameterManager.detachFromHead(elementId);
		} else {
			throw new OblevikRuntimeException(Messages.message("workSession.unhandledOperationType0", operation));
		}
	}

	/**
	 * Same rules as for parameters, applied through functionManager.
	 */
	private void manageFunctionBasedOnOperation(MpOperation operation, int elementId) {
		if (operation.isChange()) {
			functionManager.markFunctionAsHead(elementId);
		} else if (operation.isDelete()) {
			functionManager.detachFromHead(elementId);
		} else {
			throw new OblevikRuntimeException(Messages.message("workSession.unhandledOperationType0", operation));
		}
	}

	/**
	 * An operation that is neither a change nor a delete is ignored here, while publishing throws
	 * for it.
	 */
	private void revertParameterElement(MpOperation operation, int pid, String currentProfileCode, int sessionId) {
		if (operation.isChange()) {
			parameterManager.revertParameterChange(pid, currentProfileCode, sessionId);
		} else if (operation.isDelete()) {
			parameterManager.revertParameterDelete(pid, currentProfileCode, sessionId);
		}
	}

	private void revertFunctionElement(MpOperation operation, int fid, int sessionId) {
		if (operation.isChange()) {
			functionManager.revertFunctionChange(fid, sessionId);
		} else if (operation.isDelete()) {
			functionManager.revertFunctionDelete(fid, sessionId);
		}
	}

	/**
	 * A change is reverted directly by the domain element service. Reverting a delete also
	 * restores each directly enclosing parent that was deleted in the same session, outermost
	 * first, because a child cannot come back under a missing parent. A missing element id throws
	 * OblevikIllegalStateException.
	 */
	@Transactional
	public void revertDomainObjectElement(MpOperation operation, Integer elementId, int idWorkSession, String currentProfileCode) {

		log.debug("enter revertDomainObjectElement(oper={}, elementId={}, sid={})", operation, elementId, idWorkSession);

		if (operation.isChange()) {
			deService.revertDomainElementModification(elementId, operation, currentProfileCode);
		} else if (operation.isDelete()) {
			DomainElement element = deDao.findById(elementId).orElseThrow(
					() -> new OblevikIllegalStateException("Missing domain element with id: " + elementId));
			Map<Integer, WorkSessionElement> deletedDomainElements = getDeletedDomainElementsMap(idWorkSession);
			List<Integer> elementAndParentsId = getElementAndParentsIdCollection(element, deletedDomainElements);
			revertDomainElementModification(operation, elementAndParentsId, currentProfileCode);
		}
	}

	/**
	 * Keyed by base element id so a parent's id can be matched with its delete entry.
	 * Collectors.toMap throws IllegalStateException if two deletes share a base id.
	 */
	private Map<Integer, WorkSessionElement> getDeletedDomainElementsMap(int idWorkSession) {
		return workSessionService.getElementsForWorkSession(idWorkSession).stream()
				.filter(this::isDeletedDomainElement)
				.collect(Collectors.toMap(WorkSessionElement::getBaseElementId, Function.identity()));
	}

	private boolean isDeletedDomainElement(WorkSessionElement elementInSession) {
		return elementInSession.getElementType() == MpElementType.DOMAIN_OBJECT
				&& elementInSession.getOperation() == MpOperation.DELETE;
	}

	/**
	 * Walks up the parent chain while each parent has a delete entry in this session, adding that
	 * entry's session element id, and stops at the first parent without one. For example, element
	 * 30 whose parent 20 was deleted as session element 21, with a grandparent that was not
	 * deleted, gives [30, 21].
	 */
	private List<Integer> getElementAndParentsIdCollection(DomainElement element, Map<Integer, WorkSessionElement> deletedDomainElements) {
		List<Integer> elementAndParentsId = new ArrayList<>();
		elementAndParentsId.add(element.getId());
		DomainElement parent = element.getParent();
		while (parent != null) {
			WorkSessionElement wsElement = deletedDomainElements.get(parent.getId());
			if (wsElement != null) {
				elementAndParentsId.add(wsElement.getElementId());
				parent = parent.getParent();
			} else {
				parent = null;
			}
		}
		return elementAndParentsId;
	}

	/**
	 * Iterates backwards so the outermost parent is restored first; [30, 21] reverts 21 before 30.
	 * Every entry is reverted as a DELETE, and the passed operation is only logged.
	 */
	private void revertDomainElementModification(MpOperation operation, List<Integer> elementAndParentsId, String currentProfileCode) {
		log.debug("revertDomainObjectElement for oper={} and elementList={}", operation, elementAndParentsId);
		for (int i = elementAndParentsId.size() - 1; i >= 0; --i) {
			deService.revertDomainElementModification(elementAndParentsId.get(i), MpOperation.DELETE, currentProfileCode);
		}
	}
	
	/**
	 * Looks at the current work session after a clone and rejects it with a fixed message when it
	 * has no elements.
	 */
	private void rejectWorkSessionIfEmpty(String currentProfileCode) {
		int sessionId = workSessionService.getWorkSessionId();
		if (sessionId != MISSING_SESSION_ID) {
			if (CollectionUtils.isEmpty(workSessionService.getElementsForWorkSession(sessionId))) {
				workSessionService.rejectWorkSession(sessionId, REJECT_EMPTY_WORKSESSION_MESSAGE, currentProfileCode);
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Adapts a listener for a nested process: head total and head position are forwarded as
	 * subheading total and position. Subheading and finish calls from the nested process are
	 * dropped, so they do not change or finish the outer listener.
	 */
	private static final class SubHeadingWrapper implements ProcessProgressListener {

		private final ProcessProgressListener listener;

		private SubHeadingWrapper(ProcessProgressListener listener) {
			this.listener = listener;
		}

		@Override
		public void setSubheadingTotal(int total) {}

		@Override
		public void setHeadTotal(int total) {
			listener.setSubheadingTotal(total);
		}

		@Override
		public void processSubheading(int current, String subheading) {}

		@Override
		public void processIsFinished(String aMessage) {}

		@Override
		public void processHeadPosition(int headPosition, String headerText) {
			listener.processSubheading(headPosition, headerText);
		}
	}
}
