/*
 * Tracks and completes users' work sessions, which record the parameters, functions, flows and
 * domain objects changed by a user, each as an element entry with a CREATE, UPDATE or DELETE
 * operation. Element entries come in through addParameterIntoWorkSession and addToWorkSession;
 * each reuses any entry with the same type, code and region version, then passes it to the SQL
 * operation manager. Publishing first checks that the session is OPEN, publishes or detaches each
 * parameter and function through beans looked up from the application context, and marks the
 * session PUBLISHED. It then runs the per-type listeners in descending element id order and fires
 * the state listeners and notifications. Rejecting runs the same listener pass with status
 * REJECTED. A lock table must be empty before a new lock row is saved, and it is written in its
 * own transactions.
 */
package pl.dormezo.mpp.mp.service.worksession;

import static java.util.stream.Collectors.toList;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionLock;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.dao.FindWorkSessionElementsByFilter;
import pl.dormezo.mpp.mp.dao.FindWorkSessionElementsBySpecification;
import pl.dormezo.mpp.mp.dao.FindWorkSessionsByFilter;
import pl.dormezo.mpp.mp.dao.FindWorkSessionsBySpecification;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.dao.WorkSessionElementDao;
import pl.dormezo.mpp.mp.dao.WorkSessionElementRepository;
import pl.dormezo.mpp.mp.dao.WorkSessionLockRepository;
import pl.dormezo.mpp.mp.dao.WorkSessionRepository;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.SessionCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.action.WorkSessionActionService;
import pl.dormezo.mpp.mp.service.worksession.notifier.PublishNotificationSender;

@Service("workSessionService")
public class WorkSessionServiceImpl implements WorkSessionService, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(WorkSessionServiceImpl.class);
    /**
     * One listener per element type: registering again for a type replaces the earlier one.
     * operationOnElements reads it for each element, and a type with no entry is skipped there.
     */
    private final Map<MpElementType, WorkSessionElementListener> elementListeners = Collections.synchronizedMap(new HashMap<>());
    /**
     * Reused for full DTO conversion; header conversion builds a new converter on each call.
     */
    private final WorkSessionConverter workSessionConverter = new WorkSessionConverter();
    /**
     * Written into each lock row so findAllLocks can report which instance acquired it.
     */
    @Value("${oblevik.studio.instance-name:null}")
    private String serverId;
    @Autowired
    private WorkSessionDao workSessionDao;
    @Autowired
    private WorkSessionElementDao workSessionElementDao;
    @Autowired
    private RegionVersionDao regionVersionDao;
    @Autowired
    private ParamCacheManager paramCacheManager;
    @Autowired
    private SessionCacheManager sessionCacheManager;
    @Autowired
    private DomainElementDao deDao;

    @Autowired
    private WorkSessionStateManager sessionStateManager;

    @Autowired
    private WorkSessionProvider sessionProvider;

    @Autowired
    private WorkSessionActionService workSessionActionService;

    @Autowired
    private DomainCacheService domainCacheService;

    @Autowired
    private PublishNotificationSender publishNotificationSender;

    /**
     * Filled by setApplicationContext. ParameterManager, FunctionManager and MpCrudService2 are
     * fetched from it at the moment of each call rather than injected.
     */
    private ApplicationContext applicationContext;

    @Autowired
    private WorkSessionSqlOperationManager workSessionSqlOperationManager;

    @Autowired
    private WorkSessionRepository workSessionRepository;

    @Autowired
    private WorkSessionElementRepository workSessionElementRepository;

    @Autowired
    private WorkSessionLockRepository workSessionLockRepository;

    @Override
    public void registerElementListener(MpElementType elementType, WorkSessionElementListener listener) {
        synchronized (elementListeners) {
            elementListeners.put(elementType, listener);
        }
    }

    @Override
    @Transactional
    public void removeElementFromSession(MpElementType elementType, int elementId, int sid) {
        // Delegates with an empty operation set to the four-argument overload.
        removeElementFromSession(elementType, elementId, sid, Collections.emptySet());
    }

    @Override
    @Transactional
    public void removeElementFromSession(MpElementType elementType, int elementId, int sid, Set<MpOperation> operations) {
        // Throws when the session id is unknown or the entry is not in the session. The exception
        // is unchecked, so the surrounding transaction rolls back. The action service is told
        // about the removal before the session is touched.
        log.debug("reverting element:{}, id={}, sid={}", elementType, elementId, sid);
        WorkSessionJPA session = getWorkSession(sid);
        WorkSessionElementJPA sessionElement = session.removeElement(elementId, elementType, operations);
        if (sessionElement == null) {
            throw new OblevikRuntimeException(String.format("%s with id %d not found in session: %d", elementType, elementId, sid));
        }
        workSessionActionService.processElementRemoved(session, sessionElement);
        log.debug("removed from session: {}", sessionElement);
        session.touch();
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSession> getAllWorkSessionsHeaders() {
        // Loads every session and converts each to a header DTO, without its element list.
        return workSessionDao.getAllWorkSessions()
                .stream()
                .map(this::convertToDtoHeader)
                .collect(toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSession> getAllWorkSessionsHeaders(Pageable pageable) {
        return workSessionDao.getAllWorkSessions(pageable)
                .stream()
                .map(this::convertToDtoHeader)
                .collect(toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Page<WorkSession> findWorkSessionsBy(FindWorkSessionsByFilter filter, Pageable pageable) {
        // The filter becomes a JPA Specification and the pageable's sort is rewritten before the
        // query. The returned page keeps its paging metadata and has its content mapped to header
        // DTOs.
        Specification<WorkSessionJPA> specification = FindWorkSessionsBySpecification.filterBy(filter);
        Pageable sorted = FindWorkSessionsBySpecification.sorting(pageable);
        Page<WorkSessionJPA> workSessions = workSessionRepository.findAll(specification, sorted);
        return workSessions.map(this::convertToDtoHeader);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSessionElement> getElementsForWorkSession(int idWorkSession) {
        // Loads the session entity and converts every element entry to a DTO, in list order.
        return workSessionDao.getWorkSessionById(idWorkSession).getElements().stream()
                .map(this::convertToDto)
                .collect(toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Page<WorkSessionElement> findWorkSessionElementsBy(int workSessionId, FindWorkSessionElementsByFilter filter, Pageable pageable) {
        // The specification is scoped to the given session id as well as to the filter.
        Specification<WorkSessionElementJPA> specification = FindWorkSessionElementsBySpecification.filterBy(workSessionId, filter);
        Pageable sorted = FindWorkSessionElementsBySpecification.sorting(pageable);
        Page<WorkSessionElementJPA> workSessionElements = workSessionElementRepository.findAll(specification, sorted);
        return workSessionElements.map(this::convertToDto);
    }

    @Transactional(readOnly = true)
    @Override
    public long countElementsForWorkSession(int idWorkSession) {
        // Counts in the DAO without loading the elements.
        return this.workSessionElementDao.countBy(idWorkSession);
    }

    @Transactional
    @Override
    public WorkSession getWorkSession(boolean create) {
        // With create set, the provider may open a new session, which is why this transaction is
        // not read-only. The result is null when no session is available.
        return sessionProvider.get(create).orElse(null);
    }

    @Transactional(readOnly = true)
    @Override
    public int getWorkSessionId() {
        // Looks only at the current user's open session and yields -1 when there is none.
        return workSessionDao.getOpenWorkSessionId(LoginHelper.getCurrentUserName()).orElse(-1);
    }

    @Transactional
    @Override
    public int openAndGetWorkSessionId() {
        // Opens a session if needed. The no-argument orElseThrow raises NoSuchElementException
        // when the provider still yields nothing.
        return sessionProvider.getSessionEntity(true)
                .map(WorkSessionJPA::getId)
                .orElseThrow();
    }

    /**
     * Unlike get(int), an unknown id raises an exception instead of returning null.
     */
    private WorkSessionJPA getWorkSession(int sid) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(sid);
        if (session != null) {
            return session;
        }
        throw new OblevikRuntimeException("Work session not found: " + sid);
    }

    @Transactional
    @Override
    public WorkSession get(int id) {
        // Returns null for an unknown id. An expired session is still converted and returned; the
        // only effect is a warning in the log.
        WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(id);
        if (workSessionJPA == null) {
            return null;
        }
        if (workSessionJPA.isExpired()) {
            log.warn("getting expired session: #{}/{}", workSessionJPA.getId(), workSessionJPA.getStatus());
        }
        return convertToDto(workSessionJPA);
    }

    @Transactional
    @Nullable
    @Override
    public String getOwner(int id) {
        // Null when no session has this id.
        WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(id);
        return workSessionJPA == null ? null : workSessionJPA.getUserName();
    }

    @Override
    @Transactional
    public WorkSession createBackendSession(int ttlSeconds) {
        // Always asks the provider to create the session, for the current user and with the given
        // lifetime in seconds.
        String userName = LoginHelper.getCurrentUserName();
        return sessionProvider.getBackendSession(userName, ttlSeconds, true);
    }

    /**
     * Separate exception types tell a missing session apart from one that exists but is no longer
     * OPEN, for example already PUBLISHED or REJECTED.
     */
    private WorkSessionJPA getAndCheckIfOpen(int id) {
        WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(id);
        if (workSessionJPA == null) {
            throw new WorkSessionNoSessionException("Nie istnieje sesja o id: " + id);
        }
        if (workSessionJPA.getStatus() != WorkSessionStatus.OPEN) {
            throw new WorkSessionInvalidStatusException("Invalid session status: " + workSessionJPA.getStatus().name() + ", expected: " + WorkSessionStatus.OPEN.name());
        }
        return workSessionJPA;
    }

    @Transactional
    @Override
    public void rejectWorkSession(int id, String sessionMsg, String currentProfileCode) {
        // touch runs first so the end date can be copied from the refreshed last-update time. The
        // status is set to REJECTED before operationOnElements so each listener receives REJECTED.
        // There is no progress listener here, so numbering from 0 is never reported.
        WorkSessionJPA workSessionJPA = getAndCheckIfOpen(id);
        workSessionJPA.touch();
        workSessionJPA.setEndDate(workSessionJPA.getLastUpdate());
        workSessionJPA.setStatus(WorkSessionStatus.REJECTED);
        workSessionJPA.setDescription(sessionMsg);
        operationOnElements(workSessionJPA, null, 0, currentProfileCode);
        triggerStateListeners(workSessionJPA);
    }

    /**
     * Sorts the session's own element list in place by element id, highest first. For example, ids
     * 5, 12 and 8 are processed as 12, 8, 5. For each element it reports progress, calls the
     * listener for that type with the session id, element id and current status, and restores tag
     * activation. The progress counter grows only when a listener is given.
     */
    private void operationOnElements(WorkSessionJPA workSession, ProcessProgressListener progressListener, int lastNo, String currentProfileCode) {
        int current = lastNo;
        Ordering<WorkSessionElementJPA> byId = new Ordering<>() {
            @Override
            public int compare(WorkSessionElementJPA workSessionElementJPA, WorkSessionElementJPA workSessionElementJPA2) {
                return Ints.compare(workSessionElementJPA.getElementId(), workSessionElementJPA2.getElementId());
            }
        };
        // The sort changes the order of the entity's collection itself, not of a copy made here.
        workSession.getElements().sort(byId.reverse());
        for (WorkSessionElementJPA element : workSession.getElements()) {
            log.info("executing operation on element: {} of type:{}", element.getElementId(), element.getType());
            if (progressListener != null) {
                progressListener.processHeadPosition(current++, element.getCode() + " - " + element.getOperation());
            }
            WorkSessionElementListener listener = elementListeners.get(element.getType());
            if (listener != null) {
                listener.performOperation(workSession.getId(), element.getElementId(), workSession.getStatus());
            }

            // Runs for every element, whether or not a listener was registered for its type.
            reactivateCategories(element, currentProfileCode);
        }
    }

    private void reactivateCategories(WorkSessionElementJPA element, String currentProfileCode) {
        // PARAMETER entries go to ParameterManager, FUNCTION and FLOW entries go to
        // FunctionManager, and every other type is left unchanged. Both are called with the
        // element code and the caller's profile code.
        switch (element.getType()) {
            case PARAMETER:
                applicationContext.getBean(ParameterManager.class).revertTagsInactivation(element.getCode(), currentProfileCode);
                break;
            case FUNCTION:
            case FLOW:
                applicationContext.getBean(FunctionManager.class).revertTagInactivation(element.getCode(), currentProfileCode);
                break;
            default:
                break;
        }
    }

    private void triggerStateListeners(WorkSessionJPA workSessionJPA) {
        // Listeners receive a full DTO built from the entity at its current status.
        sessionStateManager.triggerSessionUpdateAction(convertToDto(workSessionJPA));
    }

    @Transactional
    @Override
    public WorkSessionJPA publishWorkSessionTx(int id, String sessionMsg, ProcessProgressListener listener, String currentProfileCode) {
        log.info("starting work session publish transactional operation, sid={}", id);
        // Any state other than OPEN aborts before anything is published. The first loop publishes;
        // the element listeners and tag reactivation run afterwards in operationOnElements.
        WorkSessionJPA workSessionJPA = getAndCheckIfOpen(id);
        List<WorkSessionElementJPA> elements = workSessionJPA.getElements();
        if (log.isInfoEnabled()) {
            log.info("{}", Printer.print(elements, "elements to publish"));
        }
        // Progress numbering starts at size - 1 and goes up by one per non-domain element, then
        // continues in operationOnElements. For example, with a parameter, a function and a domain
        // object: the first loop reports 2 and 3 and skips the domain object. operationOnElements
        // then starts at 4 and reports 4, 5 and 6, because it counts all three elements.
        int currentPosition = elements.size() - 1;
        boolean wasDomainElement = false;
        for (WorkSessionElementJPA element : elements) {
            MpElementType type = element.getType();
            MpOperation operation = element.getOperation();
            log.debug("publishing element:{} of type:{} and operation:{}", element.getElementId(), type, operation);

            // Domain objects are not reported in this loop but are counted in the second pass.
            if (type != MpElementType.DOMAIN_OBJECT && listener != null) {
                listener.processHeadPosition(currentPosition++, element.getCode() + " - " + operation);
            }

            // Only PARAMETER, FUNCTION and FLOW are published here. DOMAIN_OBJECT only sets a
            // flag, and any other type is passed over in this loop.
            if (type == MpElementType.PARAMETER) {
                publishParameter(element, operation);
            }

            if (type == MpElementType.FUNCTION || type == MpElementType.FLOW) {
                publishFunction(element, operation);
            }

            if (type == MpElementType.DOMAIN_OBJECT) {
                wasDomainElement = true;
            }
        }

        // The status must be PUBLISHED before the listener pass so that each listener receives it.
        workSessionJPA.setStatus(WorkSessionStatus.PUBLISHED);
        workSessionJPA.setDescription(sessionMsg);
        operationOnElements(workSessionJPA, listener, currentPosition, currentProfileCode);

        // The end date copies the last-update time refreshed by touch, so the two are equal.
        workSessionJPA.touch();
        workSessionJPA.setEndDate(workSessionJPA.getLastUpdate());
        triggerStateListeners(workSessionJPA);
        // Notifications go out after the state listeners. The domain cache is cleared only when at
        // least one DOMAIN_OBJECT element was in the session.
        publishNotificationSender.sendNotifications(convertToDto(workSessionJPA));
        if (wasDomainElement) {
            domainCacheService.invalidateCache();
        }
        log.info("Work session publish transactional operation ended, sid={}", id);

        // Returns the managed entity itself rather than a DTO.
        return workSessionJPA;
    }

    private void publishFunction(WorkSessionElementJPA element, MpOperation operation) {
        final int elementId = element.getElementId();
        log.debug("publishing function: {}", elementId);
        // CREATE and UPDATE publish the function and DELETE detaches it from the head. Any other
        // operation is passed over without error, unlike in publishParameter.
        if (operation == MpOperation.CREATE || operation == MpOperation.UPDATE) {
            applicationContext.getBean(FunctionManager.class).publishFunction(element.getElementId());
        } else if (operation == MpOperation.DELETE) {
            applicationContext.getBean(MpCrudService2.class).detachFunctionFromHead(elementId);
        }
    }

    private void publishParameter(WorkSessionElementJPA element, MpOperation operation) {
        final int elementId = element.getElementId();
        log.debug("publishing parameter: {}", element.getElementId());
        // CREATE and UPDATE publish the parameter and DELETE detaches it from the head. Any other
        // operation throws an unchecked exception with a localized message, which aborts and rolls
        // back the whole publish transaction.
        if (operation == MpOperation.CREATE || operation == MpOperation.UPDATE) {
            applicationContext.getBean(MpCrudService2.class).publishParameter(elementId);
        } else if (operation == MpOperation.DELETE) {
            applicationContext.getBean(MpCrudService2.class).detachParameterFromHead(elementId);
        } else {
            throw new OblevikRuntimeException(Messages.message("workSession.unhandledOperationType0", operation));
        }
    }

    private WorkSession convertToDto(WorkSessionJPA workSession) {
        return workSessionConverter.toDto(workSession);
    }

    private WorkSession convertToDtoHeader(WorkSessionJPA workSession) {
        return new WorkSessionConverter().toDtoHeader(workSession);
    }

    private WorkSessionElement convertToDto(WorkSessionElementJPA element) {
        // A null entry maps to null, so lookups that find nothing can map straight through this
        // method.
        if (element == null) {
            return null;
        }
        WorkSessionElement res = new WorkSessionElement();
        res.setElementId(element.getElementId());
        // An entry with no id yet, or with no owning session, reports 0 in that field.
        res.setId(element.getId() != null ? element.getId() : 0);
        res.setSessionId(element.getWorkSession() != null ? element.getWorkSession().getId() : 0);
        res.setElementCode(element.getCode());
        res.setElementType(element.getType());
        res.setOperation(element.getOperation());
        res.setOperationDate(element.getOperationDate());
        res.setBaseElementId(element.getBaseElementId());
        res.setGroupId(element.getGroupId());
        res.setCreateDate(element.getCreateDate());
        if (element.getRegionVersion() != null) {
            res.setRegionVersionId(element.getRegionVersion().getId());
            // The region label is the region code and version number joined by a slash; code "PL"
            // with version 3 gives "PL/3".
            res.setRegion(element.getRegionVersion().getRegion().getCode() + "/" + element.getRegionVersion().getNumber());
        }
        return res;
    }

    private WorkSessionElementJPA createWorkSessionElement(MpElementType type,
                                                           MpOperation operation, String code, int elementId, RegionVersion regionVersion) {
        WorkSessionElementJPA element = new WorkSessionElementJPA(code, elementId, type, operation, regionVersion);
        // The group id comes from SessionManager. When it is null, the callers fill it from
        // another entry in the same group.
        element.setGroupId(SessionManager.currentGroupId());
        return element;
    }

    private RegionVersion getRegionVersion(Integer regionVersionId) {
        // Null when no id is given or when no region version has that id.
        return regionVersionId != null ? regionVersionDao.findById(regionVersionId).orElse(null) : null;
    }

    @Override
    @Transactional
    public void addParameterIntoWorkSession(int pid, String paramCode, Integer rvId, Integer baseElementId) {
        // Opens a session if there is none and throws IllegalStateException when the provider
        // still cannot supply one.
        addParameterIntoWorkSession(sessionProvider.getSessionEntity(true)
                .orElseThrow(() -> new IllegalStateException("could not create session")), pid, paramCode, rvId, baseElementId);
    }

    @Override
    @Transactional
    public void addParameterIntoWorkSession(WorkSession workSession, int pid, String paramCode, Integer rvId, Integer baseElementId) {
        // Reloads the entity by the DTO's id. If no session has that id, the private overload
        // fails on requireNonNull.
        WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(workSession.getId());
        addParameterIntoWorkSession(workSessionJPA, pid, paramCode, rvId, baseElementId);
    }

    private void addParameterIntoWorkSession(WorkSessionJPA workSessionJPA, int pid, String paramCode, Integer rvId, Integer baseElementId) {
        Objects.requireNonNull(workSessionJPA);

        // An entry is matched by PARAMETER type, code and region version id together. The same
        // code in another region version gets its own entry.
        WorkSessionElementJPA element = workSessionJPA.findElement(MpElementType.PARAMETER, paramCode, rvId);
        RegionVersion regionVersion = getRegionVersion(rvId);
        if (element == null) {
            ParameterGroup group = paramCacheManager.getGroup(paramCode);
            // New entries become CREATE when the parameter group has no head for this region
            // version, and UPDATE otherwise.
            boolean isNew = group.getHead(regionVersion).isEmpty();
            MpOperation operation = isNew ? MpOperation.CREATE : MpOperation.UPDATE;

            log.debug("adding parameter to session: pid={}, code={}, op={}, rvid={}", pid, paramCode, operation, rvId);
            element = createWorkSessionElement(MpElementType.PARAMETER, operation, paramCode, pid, regionVersion);
            // A base id that is null or not positive is stored as null. For example, 0 becomes
            // null and 17 stays 17.
            element.setBaseElementId(baseElementId != null && baseElementId > 0 ? baseElementId : null);
        } else {
            log.debug("parameter update in session={}, code={}", workSessionJPA.getId(), paramCode);
            // An existing entry is repointed at the new parameter id and gets a fresh operation
            // date.
            element.setElementId(pid);
            element.setOperationDate(new Date());
            if (element.getOperation() == MpOperation.DELETE) {
                // With false, only the entry's operation becomes UPDATE and the DAO delete reset
                // is not called, unlike in addToWorkSession.
                transformDeleteToUpdateOperation(element, false);
            }
        }

        // The group is filled only when still missing. It is taken from another entry of the same
        // type and code, and may stay null.
        if (element.getGroupId() == null) {
            Integer groupId = workSessionJPA.findOtherInGroup(MpElementType.PARAMETER, paramCode);
            element.setGroupId(groupId);
        }

        // Runs for both new and reused entries, so the SQL operation manager sees every change.
        workSessionSqlOperationManager.manage(workSessionJPA, element);
        log.debug("current session element state: {}", element);
    }

    @Transactional
    @Override
    public void addToWorkSession(MpElementType type, MpOperation operation, String code, int elementId, Integer regionVersionId, Integer baseElementId) {
        log.debug("adding to work session, type={}, op={}, code={}, eid={}, rvid={}", type, operation, code, elementId, regionVersionId);
        // Opens a session if needed; when the provider yields none, nothing is recorded. The
        // operation argument is used only for a new entry. A reused entry keeps its operation,
        // except that DELETE becomes UPDATE, and unlike the parameter path its operation date is
        // not refreshed.
        sessionProvider.getSessionEntity(true).ifPresent(session -> {
            WorkSessionElementJPA element = session.findElement(type, code, regionVersionId);
            if (element != null) {
                log.debug("already in session: {}", element);
                element.setElementId(elementId);
                if (element.getOperation() == MpOperation.DELETE) {
                    transformDeleteToUpdateOperation(element, true);
                }
            } else {
                element = createWorkSessionElement(type, operation, code, elementId, getRegionVersion(regionVersionId));
                // Same base id rule as for parameters: null or not positive is stored as null.
                element.setBaseElementId(baseElementId != null && baseElementId > 0 ? baseElementId : null);
            }

            if (element.getGroupId() == null) {
                Integer groupId = session.findOtherInGroup(type, code);
                element.setGroupId(groupId);
            }

            workSessionSqlOperationManager.manage(session, element);

            log.debug("leave addToWorkSession: {}", element);
        });
    }

    /**
     * With resetDeleteInDB, the domain element DAO also clears the delete through the element id
     * and base element id.
     */
    private void transformDeleteToUpdateOperation(WorkSessionElementJPA element, boolean resetDeleteInDB) {
        element.setOperation(MpOperation.UPDATE);
        log.debug("delete -> update transformation");
        if (resetDeleteInDB) {
            deDao.resetDelete(element.getElementId(), element.getBaseElementId());
        }
    }

    @Override
    @Transactional
    public void switchWorkSessionDeleteToUpdate(MpElementType type, MpOperation operation, String code, int elementId,
                                                Integer regionVersionId, RegionVersion newRegionVersion) {
        log.debug("switching work session delete operation to update, type={}, op={}, code={}, eid={}, rvidPrev={}, rvidNew ={}",
                type, operation, code, elementId, regionVersionId, newRegionVersion);
        // Never opens a session. It acts only on an existing entry whose operation is DELETE; in
        // every case where a session exists, the session is still touched.
        sessionProvider.getSessionEntity(false).ifPresent(session -> {
            WorkSessionElementJPA element = session.findElement(type, code, regionVersionId);
            if (element != null && element.getOperation() == MpOperation.DELETE) {
                // A null previous region version id never equals the new id, so that case always
                // takes the region switch.
                if (newRegionVersion != null && !newRegionVersion.getId().equals(regionVersionId)) {
                    // brackets become the single-character LIKE wildcard in the code prefix pattern
                    String newCode = code;
                    newCode = newCode.replace("[", "_");
                    newCode = newCode.replace("]", "_");
                    log.debug("switching element region in session: {} to {}", element, newRegionVersion);
                    // The pattern ends in %, so it matches the code itself and every code that
                    // starts with it; "a[1]" becomes "a_1_%". Matching deleted entries in the old
                    // region version are moved to the new one, then the entry itself is updated.
                    workSessionElementDao.switchRegionOfDeletedElements(session.getId(), type, MpOperation.DELETE, newCode + "%", regionVersionId, newRegionVersion);
                    element.setRegionVersion(newRegionVersion);
                }
                // Runs whether or not the region changed. It turns DELETE into UPDATE and resets
                // the delete through the DAO.
                transformDeleteToUpdateOperation(element, true);
            }
            session.touch();
            log.debug("switching work session delete operation to update ended, element: {}", element);
        });
    }

    @Override
    @Transactional
    public WorkSessionElement findElement(MpElementType type, int elementId) {
        // Null when there is no open session or the session has no matching entry; no session is
        // created.
        return sessionProvider.getSessionEntity(false)
                .map(session -> convertToDto(session.findElement(type, elementId)))
                .orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public WorkSessionElement findElementByBaseElementId(MpElementType type, int baseElementId) {
        // Same as findElement, but matches on the base element id instead of the element id.
        return sessionProvider.getSessionEntity(false)
                .map(session -> convertToDto(session.findElementByBaseElementId(type, baseElementId)))
                .orElse(null);
    }

    @Override
    public void updateElementRegion(Integer elementId, RegionVersion regionVersion) {
        log.info("updating region:{} for element id:{}", regionVersion, elementId);
        // The element type is always DOMAIN_OBJECT, whatever kind of element the id belongs to.
        workSessionElementDao.updateRegion(elementId, MpElementType.DOMAIN_OBJECT, regionVersion);
    }

    @Override
    public boolean isElementMarkAsDelete(MpElementType type, Integer elementId, int workSessionId) {
        // True when the session holds at least one DELETE entry for this type and element id.
        return workSessionElementDao.countBy(type, elementId, workSessionId, MpOperation.DELETE) > 0;
    }

    @Override
    public WorkSessionChangedElementDto findDetailsOfChangedElements(int elementId, MpElementType type, int sessionId) {
        return workSessionElementDao.findHistoryOfElement(elementId, type, sessionId);
    }

    @Override
    public List<String> findProfilesForSession(int sid) {
        // Reads the profiles of the session's DOMAIN_OBJECT entries only.
        return workSessionElementDao.findProfiles(sid, MpElementType.DOMAIN_OBJECT);
    }

    @Override
    public List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations) {
        return workSessionDao.getWorkSessionsHeadersBy(code, types, operations);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSessionElement> findAllInGroup(Integer groupId) {
        List<WorkSessionElement> result = new ArrayList<>();
        for (WorkSessionElementJPA element : workSessionElementDao.findAllInGroup(groupId)) {
            result.add(convertToDto(element));
        }
        return result;
    }

    @Override
    public long countSessionElementsByRegionOpenSession(int regionId) {
        // Counts entries in this region that belong to sessions still OPEN.
        return workSessionElementDao.countByRegion(regionId, WorkSessionStatus.OPEN);
    }

    @Override
    public Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionsIds, MpElementType type) {
        // Above 998 ids, every published id is loaded instead of the given list being passed to
        // the query. Only published sessions are kept, and their ids are processed in the order
        // given.
        List<Integer> publishedIds = sessionsIds.size() > 998 ? workSessionDao.findAllPublished() :
                workSessionDao.findPublished(sessionsIds);
        Map<String, List<Integer>> result = new HashMap<>();
        sessionsIds.stream()
                .filter(publishedIds::contains)
                .forEach(sessionId -> findCodes(type, result, sessionId));
        return result;
    }

    /**
     * Adds the session id under each of its codes. A code listed twice for one session, or a
     * session id given twice, adds that id more than once.
     */
    private void findCodes(MpElementType type, Map<String, List<Integer>> result, Integer sessionId) {
        List<String> codes = findCodes(sessionId, type);
        if (codes.isEmpty()) {
            return;
        }
        for (String code : codes) {
            List<Integer> sessions = result.get(code);
            if (sessions == null) {
                sessions = new ArrayList<>();
            }
            sessions.add(sessionId);
            result.put(code, sessions);
        }
    }

    private List<String> findCodes(Integer sessionId, MpElementType type) {
        // A session missing from the cache yields an empty list. PARAMETER takes the codes of
        // parameters to delete and to update; every other type takes the codes of functions to
        // delete and to update.
        Session session = sessionCacheManager.getSession(sessionId);
        if (session == null) {
            return new ArrayList<>();
        }
        List<String> codes = new ArrayList<>();
        if (type == MpElementType.PARAMETER) {
            List<ParameterDto> params = session.getParamsToDelete();
            params.addAll(session.getParamsToUpdate());
            for (ParameterDto parameterDto : params) {
                codes.add(parameterDto.getCode());
            }
        } else {
            List<FunctionDto> functions = session.getFunctionsToDelete();
            functions.addAll(session.getFunctionsToUpdate());
            for (FunctionDto dto : functions) {
                codes.add(dto.getCode());
            }
        }
        return codes;
    }

    @Override
    @SuppressWarnings("fenix:magic-number")
    public WorkSessionChangedElementDto findDetailsOfDeletedElements(String elementCode, Integer baseElementId) {
        List<WorkSessionChangedElementDto> elements = workSessionElementDao.findHistoryOfDeletedElement(elementCode, baseElementId, MpOperation.DELETE);
        // More than one DELETE history entry only logs a warning; the first one returned is used.
        if (elements.size() > 1) {
            log.warn("Too many {} delete operation for code {} and base {} !", elements.size(), elementCode, baseElementId);
        }
        if (elements.isEmpty()) {
            // no delete history found: placeholder entry with a negative, time-derived id
            int id = (int) DateUtils.getFragmentInMilliseconds(new Date(), Calendar.MINUTE);
            // The id is minus the milliseconds into the current minute, so it ranges from 0 to
            // -59999; 12.345 s past the minute gives -12345. The other fields are fixed values.
            return new WorkSessionChangedElementDto(-1 * id, -1, elementCode, null, MpOperation.DELETE, "unknown", null, null);
        } else {
            return elements.get(0);
        }
    }

    @Transactional
    @Override
    public void rebaseElement(WorkSessionRebaseElement elementToRebase) {
        // Gives the element entry a new base element id and operation through the DAO.
        workSessionElementDao.rebaseElement(elementToRebase.getWsElementId(), elementToRebase.getNewBaseElementId(), elementToRebase.getNewOperation());
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Integer, List<WorkSessionElement>> findBaseHistory(int baseElementId, MpElementType elementType, Integer sourceRegionVerId) {
        // Without a source region version, more than one published entry for the base is treated
        // as ambiguous and yields an empty map, as does having none.
        List<WorkSessionElementJPA> firstPublish = workSessionElementDao.findPublishedElement(baseElementId, elementType);
        if (firstPublish.size() > 1 && Objects.isNull(sourceRegionVerId)) {
            return new HashMap<>();
        }
        if (firstPublish.isEmpty()) {
            log.warn("No publish for baseElement {}", baseElementId);
            return new HashMap<>();
        }
        WorkSessionElementJPA firstElement = firstPublish.get(0);
        Map<Integer, List<WorkSessionElement>> result = new HashMap<>();
        // Compares the first entry's region version id, null when it has none, with the source. If
        // they differ, the result holds only that entry. For example, a first entry in version 7
        // with source 9 returns one entry, while source 7 goes on to the full history.
        if (!Objects.equals(firstElement.getRegionVersion() == null ? null : firstElement.getRegionVersion().getId(), sourceRegionVerId)) {
            addToList(result, firstElement);
            return result;
        }
        // Loads entries of the same type published after the first session ended, appends all of
        // the first publish entries, and groups everything by base element id.
        List<WorkSessionElementJPA> otherPublish = workSessionElementDao.findNextPublishedElements(firstElement.getWorkSession().getEndDate(), elementType);
        otherPublish.addAll(firstPublish);
        for (WorkSessionElementJPA element : otherPublish) {
            addToList(result, element);
        }
        return result;
    }

    private void addToList(Map<Integer, List<WorkSessionElement>> result, WorkSessionElementJPA element) {
        // Groups by base element id; a null base id becomes a null key, which HashMap accepts.
        List<WorkSessionElement> list = result.computeIfAbsent(element.getBaseElementId(), k -> new ArrayList<>());
        list.add(convertToDto(element));
    }

    @Override
    public List<String> getOpenSessionWithElementsInVersion(Integer verId) {
        return workSessionElementDao.findOpenElementsInVersion(verId);
    }

    @Override
    public Date findMaxPublishDate() {
        return workSessionDao.findMaxPublishDate();
    }

    @Override
    public WorkSessionElement getElementOfDeletedObject(String elementCode, MpElementType type) {
        // Matches only DELETE entries of the current user. None gives null, more than one throws,
        // and exactly one is converted.
        List<WorkSessionElementJPA> elements = workSessionElementDao.findDeletedSessionElement(elementCode, type, MpOperation.DELETE, LoginHelper.getCurrentUserName());

        if (elements.isEmpty()) {
            return null;
        } else if (elements.size() > 1) {
            throw new OblevikRuntimeException("Too many deleted elements with code " + elementCode);
        } else {
            return convertToDto(elements.get(0));
        }
    }

    @Transactional
    @Override
    public boolean isParentCreatedInThisSession(Integer parentId) {
        // Does not open a session. It is false without a session, and true only when the session
        // has a DOMAIN_OBJECT CREATE entry for this parent id.
        WorkSession ws = getWorkSession(false);
        if (Objects.isNull(ws)) {
            return false;
        }
        return workSessionElementDao.findElement(ws.getId(), MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, parentId) != null;
    }

    @Transactional
    @Override
    public boolean isActiveSession() {
        // Checks without creating a session.
        return getWorkSession(false) != null;
    }

    @Override
    public List<WorkSession> getAllOpenWorkSessions(String elementCode, MpElementType elementType, Integer regionVersionId) {
        // Headers are ordered by user name, with sessions that have no user name first.
        return workSessionDao.getWorkSessions(WorkSessionStatus.OPEN, elementCode, elementType, regionVersionId)
                .stream()
                .map(this::convertToDtoHeader)
                .sorted(Comparator.comparing(WorkSession::getUserName, Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(toList());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean isOpen(int workSessionId) {
        // Never returns false: a missing session or one that is not OPEN raises the matching
        // exception instead.
        getAndCheckIfOpen(workSessionId);
        return true;
    }

    /**
     * REQUIRES_NEW commits the lock row in its own transaction, independent of the caller's, so a
     * rollback in the caller leaves it in place. Any existing row fails the call, even one for the
     * same session, and the message lists the session ids holding locks.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void acquireWorkSessionLock(int workSessionId) {
        final List<WorkSessionLock> locks = this.workSessionLockRepository.findAll();
        if (!locks.isEmpty()) {
            throw new WorkSessionLockedException("Lock is already acquired for work session with id: "
                    + locks.stream().map(WorkSessionLock::getWorkSessionId).toList()
                    + ". Parallel work session publication blocked.");
        }
        final WorkSessionLock lock = new WorkSessionLock();
        lock.setWorkSessionId(workSessionId);
        lock.setServerId(this.serverId);
        this.workSessionLockRepository.save(lock);
        log.debug("Lock for work session with id: {} acquired successfully.", workSessionId);
    }

    /**
     * Runs in its own transaction and deletes only the rows of this session id. Locks of other
     * sessions stay, and acquire keeps failing until they are released as well.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public void releaseWorkSessionLock(int workSessionId) {
        this.workSessionLockRepository.deleteByWorkSessionId(workSessionId);
        log.debug("Lock for work session with id: {} released successfully.", workSessionId);
    }


    @Transactional(readOnly = true)
    @Override
    public List<WorkSessionLockDto> findAllLocks() {
        // Each lock maps to a DTO with its session id, server id and acquisition date.
        return this.workSessionLockRepository.findAll().stream()
                .map(lock -> new WorkSessionLockDto(lock.getWorkSessionId(), lock.getServerId(), lock.getAcquireLockDate()))
                .collect(toList());
    }

}
