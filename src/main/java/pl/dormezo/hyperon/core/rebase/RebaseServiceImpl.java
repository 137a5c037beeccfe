/*
 * Decides which domain-object elements of a work session can be moved onto the current head state,
 * then applies that move. findElementsToRebase walks the session's elements and, for each one the
 * state checker facade flags, builds a WorkSessionRebaseElement and sorts it into the possible or
 * impossible list of a RebaseStatus, with a localized reason. The checks run in a fixed order and
 * the first match decides the outcome. When no head element exists, the outcome may come from
 * walking the element's base history to find a surviving descendant. rebaseElements then takes
 * each element the status returns from getElementsToRebase and applies it, inside one transaction,
 * to both the work session store and the domain element store.
 */
package pl.dormezo.hyperon.core.rebase;

import static pl.dormezo.mpp.utils.Messages.message;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil.getPathFromDomainElement;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil.getProfileFromDomainElement;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.session.domain.check.DomainElementCodeChecker;
import pl.dormezo.mpp.session.domain.check.DomainStateCheckerFacade;
import pl.dormezo.mpp.session.domain.check.OneElementCollectionChecker;
import pl.dormezo.mpp.session.domain.check.RegionChangeChecker;

@Slf4j
@Service
@RequiredArgsConstructor
class RebaseServiceImpl implements RebaseService {

    /**
     * Collaborators are injected through the Lombok-generated constructor that covers all final
     * fields.
     */
    private final DomainCacheService domainCacheService;
    private final WorkSessionService workSessionService;
    private final RegionChangeChecker regionChangeChecker;
    private final DomainElementService domainElementService;
    private final DomainStateCheckerFacade domainStateCheckerFacade;
    private final DomainElementCodeChecker domainElementCodeChecker;

    /**
     * {@inheritDoc}
     */
    @Override
    public RebaseStatus findElementsToRebase(int sessionId, ProcessProgressListener listener) {
        log.debug("finding elements to rebase in session with id={}", sessionId);
        List<WorkSessionElement> sessionElements = workSessionService.getElementsForWorkSession(sessionId);
        // The listener is optional, and every progress call is guarded, so passing null simply
        // turns off progress reporting.
        if (listener != null) {
            listener.setHeadTotal(sessionElements.size());
        }
        RebaseStatus status = new RebaseStatus();
        // The position is 1-based and advances for every element, including skipped ones, so the
        // reported head position matches the element's place in the full list.
        int current = 1;
        for (WorkSessionElement element : sessionElements) {
            if (listener != null) {
                listener.processHeadPosition(current++, element.getElementCode());
            }
            // Only domain objects are examined; other element types produce no entry in the status
            // at all.
            if (element.getElementType() != MpElementType.DOMAIN_OBJECT) {
                continue;
            }
            // The full element list is passed along so that the checkers can compare this element
            // against its siblings in the same session.
            checkElementForRebaseAction(sessionElements, status, element);
        }
        if (listener != null) {
            listener.processIsFinished("");
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Override
    public void rebaseElements(RebaseStatus toRebase) {
        for (WorkSessionRebaseElement elementToRebase : toRebase.getElementsToRebase()) {
            log.debug("rebase element {}", elementToRebase);
            // Both stores are updated in the transaction opened by @Transactional, so under
            // Spring's default rules an unchecked exception from either call rolls the method
            // back.
            workSessionService.rebaseElement(elementToRebase);
            domainElementService.rebaseElement(elementToRebase);
        }
    }

    private void checkElementForRebaseAction(List<WorkSessionElement> sessionElements, RebaseStatus status, WorkSessionElement element) {
        // The head lookup uses the profile and path parsed from the element code, plus the owner
        // of the element's session; the owner is null when the session is not found.
        DomainElementDto headElement = domainCacheService.getHead(getProfileFromDomainElement(element.getElementCode()),
                getUserName(element.getSessionId()),
                getPathFromDomainElement(element.getElementCode()));
        boolean incorrectState = domainStateCheckerFacade.isInIncorrectState(element, headElement, sessionElements);
        // Elements the facade does not flag are considered fine and get no rebase entry.
        if (incorrectState) {
            WorkSessionRebaseElement rebaseElement = createRebaseElement(element);
            // Deletion details are fetched before branching, even though they are only read when
            // no head element exists.
            WorkSessionChangedElementDto deleteOperationDetails = workSessionService.findDetailsOfDeletedElements(element.getElementCode(), element.getBaseElementId());
            // Branch order matters: an existing head goes through the change checks, a positive
            // deletion record id marks the base as deleted, then duplicate code, then collection
            // cardinality, and only then the history search.
            if (Objects.nonNull(headElement)) {
                checkChangedElementForRebaseAction(status, rebaseElement, element, headElement, sessionElements);
            } else if (deleteOperationDetails.getId() > 0) {
                processDeleteElement(status, rebaseElement, element, deleteOperationDetails);
            } else if (checkIfCodeDuplicated(element, null, sessionElements)) {
                setDuplicatedCodeErrorStatus(status, rebaseElement);
            } else if (isManyInOneElementCollectionIncorrectState(element, null, sessionElements)) {
                markAsMultiple(status, rebaseElement);
            } else {
                searchHistory(status, rebaseElement, element);
            }
        }
    }

    private String getUserName(int sessionId) {
        WorkSession workSession = workSessionService.get(sessionId);
        return Objects.isNull(workSession) ? null : workSession.getUserName();
    }

    /**
     * Copies identity, code, date, operation and type; the new base id, the new operation and the
     * flags are filled in later by the chosen branch.
     */
    private WorkSessionRebaseElement createRebaseElement(WorkSessionElement element) {
        return new WorkSessionRebaseElement(element.getId(), element.getElementId(), element.getBaseElementId(), element.getElementCode(),
                element.getOperationDate(), element.getOperation(), element.getElementType());
    }

    /**
     * The date and user of the deleting operation are recorded so that the caller can show who
     * removed the base and when.
     */
    private void processDeleteElement(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionElement element, WorkSessionChangedElementDto deleteOperationDetails) {
        rebaseElement.setLastOperationDate(deleteOperationDetails.getOperationDate());
        rebaseElement.setLastOperationUser(deleteOperationDetails.getModifiedBy());
        rebaseElement.setRemovedInHistory(true);
        rebaseElement.setReasonWhyNotPossible(message("session.rebase.deleteBase"));
        status.addImpossibleElement(rebaseElement);
        log.info("impossible to add worksession element {} to rebase as {} with reason {}", element, rebaseElement, rebaseElement.getReasonWhyNotPossible());
    }

    private void checkChangedElementForRebaseAction(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionElement element,
                                                    DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        // The last operation date and user describe the most recent change to the head element,
        // found by its id and session.
        WorkSessionChangedElementDto changeOperationDetails = workSessionService.findDetailsOfChangedElements(headElement.getId(), MpElementType.DOMAIN_OBJECT,
                headElement.getSessionId());
        rebaseElement.setLastOperationDate(changeOperationDetails.getOperationDate());
        rebaseElement.setLastOperationUser(changeOperationDetails.getModifiedBy());
        // Cardinality is checked before duplicate code and region change here, which is the
        // reverse of the no-head branch, so an element failing several checks reports only the
        // first one in this order.
        if (isManyInOneElementCollectionIncorrectState(element, headElement, sessionElements)) {
            markAsMultiple(status, rebaseElement);
        } else if (checkIfCodeDuplicated(element, headElement, sessionElements)) {
            setDuplicatedCodeErrorStatus(status, rebaseElement);
        } else if (checkIfRegionChange(element, headElement, sessionElements)) {
            setRegionChangeErrorStatus(status, rebaseElement);
        } else {
            rebaseElement.setNewBaseElementId(headElement.getId());
            // A CREATE becomes an UPDATE because the element will now sit on the existing head
            // element; for example, a session-created element whose head has id 42 is rebased as
            // an UPDATE with new base id 42. Other operations are kept.
            rebaseElement.setNewOperation(element.getOperation() == MpOperation.CREATE ? MpOperation.UPDATE : element.getOperation());
            log.info("worksession element {} add to rebase as {} in processChangedElement", element, rebaseElement);
            status.addPossibleElement(rebaseElement);
        }
    }

    /**
     * The three marker methods share one pattern: set a flag, set a localized reason, and add the
     * element to the impossible list.
     */
    private void setRegionChangeErrorStatus(RebaseStatus status, WorkSessionRebaseElement rebaseElement) {
        rebaseElement.setRegionChange(true);
        rebaseElement.setReasonWhyNotPossible(message("session.rebase.regionChanged"));
        status.addImpossibleElement(rebaseElement);
        log.info("worksession element add to rebase as {} with reason {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
    }

    private void setDuplicatedCodeErrorStatus(RebaseStatus status, WorkSessionRebaseElement rebaseElement) {
        rebaseElement.setDuplicatedCode(true);
        rebaseElement.setReasonWhyNotPossible(message("session.rebase.duplicateCode"));
        status.addImpossibleElement(rebaseElement);
        log.info("worksession element add to rebase as {} with reason {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
    }

    private void markAsMultiple(RebaseStatus status, WorkSessionRebaseElement rebaseElement) {
        rebaseElement.setInvalidCollectionCardinality(true);
        rebaseElement.setReasonWhyNotPossible(message("session.rebase.invalidCollectionCardinality"));
        status.addImpossibleElement(rebaseElement);
        log.info("worksession element add to rebase as {} with reason {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
    }

    /**
     * The code checker decides first. Without a base id there is nothing to compare against, so
     * the code is not a duplicate. Otherwise the base element's stored code is compared with the
     * text after the last '[' of the current code, minus its final two characters; for "p[q[ABC]]"
     * that gives "ABC". If they match, the code is not a duplicate. If they differ, it counts as a
     * duplicate only when a head exists. The code needs a '[' followed by at least two characters
     * for the substring step to succeed.
     */
    private boolean checkIfCodeDuplicated(WorkSessionElement element, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        boolean duplicatedCode = domainElementCodeChecker.isIncorrectState(element, headElement, sessionElements);
        if (duplicatedCode) {
            return true;
        }
        Integer childId = element.getBaseElementId();
        if (childId == null) {
            return false;
        }
        String previousCode = domainElementService.getElementCode(element.getBaseElementId());
        String currentCode = substringAfterLast(element.getElementCode(), "[");
        if (previousCode.equals(currentCode.substring(0, currentCode.length() - 2))) {
            return false;
        }
        return !Objects.isNull(headElement);
    }

    /**
     * A new checker is created for each call. When the caller has no head element, the head of the
     * element's path with its last '[' segment removed is used instead.
     */
    private boolean isManyInOneElementCollectionIncorrectState(WorkSessionElement element, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        return new OneElementCollectionChecker().isIncorrectState(element,
                Objects.isNull(headElement) ? getHead(element.getElementCode()) : headElement, sessionElements);
    }

    /**
     * Unlike the lookup in checkElementForRebaseAction, this head lookup passes no user name.
     */
    private DomainElementDto getHead(String elementCode) {
        String simplePath = substringBeforeLast(getPathFromDomainElement(elementCode), "[");
        return domainCacheService.getHead(getProfileFromDomainElement(elementCode), simplePath);
    }

    private boolean checkIfRegionChange(WorkSessionElement element, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        return regionChangeChecker.isIncorrectState(element, headElement, sessionElements);
    }

    private void searchHistory(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionElement element) {
        // Without a base id there is no history to search, so the element is rejected with the
        // noHistory reason.
        if (element.getBaseElementId() == null) {
            rebaseElement.setReasonWhyNotPossible(message("session.rebase.noHistory"));
            status.addImpossibleElement(rebaseElement);
        } else {
            // The history map is keyed by element id, and each value lists the elements derived
            // from that id, limited to the element's type and region version.
            Map<Integer, List<WorkSessionElement>> history = workSessionService.findBaseHistory(
                    element.getBaseElementId(),
                    element.getElementType(),
                    element.getRegionVersionId());
            if (history.isEmpty()) {
                rebaseElement.setReasonWhyNotPossible(message("session.rebase.noHistory"));
                status.addImpossibleElement(rebaseElement);
                return;
            }
            // The walk starts from the elements derived directly from this element's base.
            List<WorkSessionElement> startPoint = history.get(element.getBaseElementId());
            log.info("history start point {}", startPoint);
            searchNextLevel(history, startPoint, rebaseElement, element.getRegionVersionId());
            setRebaseStatusBasedOnHistory(status, rebaseElement, element);
        }
    }

    private void setRebaseStatusBasedOnHistory(RebaseStatus status, WorkSessionRebaseElement rebaseElement,
                                               WorkSessionElement element) {
        // A history head means the walk reached a descendant still present in head; it is added as
        // possible even when its code differs, and in that case the codeChange text is kept as a
        // note rather than a rejection.
        if (rebaseElement.isHistoryHead()) {
            getDetailsBaseOnSid(rebaseElement);
            rebaseElement.setNewBaseElementId(rebaseElement.getNewId());
            rebaseElement.setNewOperation(element.getOperation() == MpOperation.CREATE ? MpOperation.UPDATE : element.getOperation());
            // When the codes match, the new code is cleared, since no code change has to be
            // carried over.
            if (StringUtils.equals(rebaseElement.getNewCode(), element.getElementCode())) {
                rebaseElement.setNewCode(null);
            } else {
                rebaseElement.setReasonWhyNotPossible(message("session.rebase.codeChange"));
            }
            log.info("worksessionelement add to rebase as {} in searchHistory -> regionChange with comment {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
            status.addPossibleElement(rebaseElement);
        } else if (rebaseElement.isRegionChange()) {
            getDetailsBaseOnSid(rebaseElement);
            rebaseElement.setReasonWhyNotPossible(message("session.rebase.regionChanged"));
            log.info("worksessionelement add to impossible rebase as {} in searchHistory -> regionChange with reason {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        } else if (rebaseElement.isRemovedInHistory()) {
            getDetailsBaseOnSid(rebaseElement);
            rebaseElement.setReasonWhyNotPossible(message("session.rebase.deleteBase"));
            log.info("worksessionelement add to impossible rebase as {} in searchHistory -> removedInHistory with reason {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        } else {
            rebaseElement.setReasonWhyNotPossible(message("session.rebase.noMatchInHistory"));
            log.info("worksessionelement add to impossible rebase as {} in searchHistory -> noMatchInHistory with reason {}", rebaseElement, rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        }
    }

    /**
     * The sid is the session of the last leaf the walk visited; its end date and owner stand for
     * the last operation on the element.
     */
    private void getDetailsBaseOnSid(WorkSessionRebaseElement rebaseElement) {
        WorkSession session = workSessionService.get(rebaseElement.getSid());
        rebaseElement.setLastOperationDate(session.getEndDate());
        rebaseElement.setLastOperationUser(session.getUserName());
    }

    /**
     * Depth-first walk: an element whose id is not a key in history has no successors, so it is a
     * leaf. For example, with history {10:[a(id 11)], 11:[b(id 12)]} and base 10, the walk
     * recurses from a to b, and b is the leaf. A leaf records its session as the sid, then stops
     * the walk when a head exists, when it was deleted, or when its region differs from the
     * element's region.
     */
    private void searchNextLevel(Map<Integer, List<WorkSessionElement>> history, List<WorkSessionElement> startPoint, WorkSessionRebaseElement rebaseElement,
                                 Integer elementRegion) {
        for (WorkSessionElement el : startPoint) {
            if (!history.containsKey(el.getElementId())) {
                DomainElementDto head = domainCacheService.getHead(getProfileFromDomainElement(el.getElementCode()),
                        getPathFromDomainElement(el.getElementCode()));
                // The sid is overwritten by every leaf visited, even by leaves that set no flag,
                // so it ends as the session of the last leaf examined.
                rebaseElement.setSid(el.getSessionId());
                if (head != null) {
                    rebaseElement.setTmpHistoryHead(head);
                    rebaseElement.setNewCode(el.getElementCode());
                    return;
                }
                if (el.getOperation() == MpOperation.DELETE) {
                    rebaseElement.setRemovedInHistory(true);
                    return;
                }
                if (!Objects.equals(el.getRegionVersionId(), elementRegion)) {
                    rebaseElement.setRegionChange(true);
                    return;
                }
            } else {
                searchNextLevel(history, history.get(el.getElementId()), rebaseElement, elementRegion);
            }
            // Once the rebase element reports a status, either from this leaf or from a deeper
            // recursion, the remaining siblings are skipped and the early exit propagates up
            // through each recursion level.
            if (rebaseElement.isStatusSet()) {
                return;
            }
        }
    }
}
