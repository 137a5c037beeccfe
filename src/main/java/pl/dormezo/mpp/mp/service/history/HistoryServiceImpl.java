/*
 * Builds one user's change history for a parameter, function or flow from the work sessions that
 * touched it, newest first. The public methods read the current user and profile and ask the
 * perspective provider for the element's current region version. They then walk the sessions that
 * hold an element with that code. When a session's entry is a grouped CREATE paired with a DELETE,
 * the walk emits a rename, attach or detach entry and continues with the earlier code among older
 * sessions. Each entry becomes a DTO whose before and after uids have the form code or
 * code@region/number.
 */
package pl.dormezo.mpp.mp.service.history;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowPrefix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.ElementOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.dao.WorkSessionElementDao;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Service
public class HistoryServiceImpl implements HistoryService {

    private static final Logger log = LoggerFactory.getLogger(HistoryServiceImpl.class);

    @Autowired
    private WorkSessionElementDao workSessionElementDao;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    /**
     * Builds the whole history and only then cuts the page out of it, so every page call scans
     * everything; offset 20 with size 10 returns entries 21 to 30.
     */
    @Transactional
    @Override
    public List<WorkSessionElementHistoryDto> findHistory(String elementCode, MpElementType type, Pageable pageable) {
        return findHistory(elementCode, type).stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());
    }

    @Transactional
    @Override
    public List<WorkSessionElementHistoryDto> findHistory(String elementCode, MpElementType type) {
        String user = LoginHelper.getCurrentUserName();
        String profile = LoginHelper.getCurrentProfileCode();
        return findHistory(elementCode, type, user, profile);
    }

    /**
     * The count is the size of the full unpaged list, so it agrees with what paging over
     * findHistory can return.
     */
    @Transactional
    @Override
    public int countHistory(String elementCode, MpElementType type) {
        return findHistory(elementCode, type).size();
    }

    private List<WorkSessionElementHistoryDto> findHistory(String elementCode, MpElementType type, String user, String profile) {
        // rvId is null when the perspective has no such element or the element has no region
        // version; matching then prefers elements without a version before falling back to any
        // version.
        Integer rvId = getRegionVersionId(type, elementCode, user, profile).orElse(null);
        List<WorkSessionElementHistoryDto> hist = new ArrayList<>();

        String code = elementCode;
        // The queue holds sessions newest first; code and rvId change as the walk steps back
        // across renames.
        Queue<WorkSessionJPA> sessions = findSessions(user, type, code, null);
        while (!sessions.isEmpty()) {
            WorkSessionJPA session = sessions.poll();
            // Kept so that, after a rename, only sessions updated strictly before this one are
            // searched for the old code.
            Date maxTime = session.getLastUpdate();
            // orElseThrow raises NoSuchElementException when the session holds no element of this
            // type and code.
            WorkSessionElementJPA wse = find(session, type, code, rvId);

            // A CREATE with a group id is checked for a DELETE of the same group in the same
            // session; without such a DELETE it is listed as a plain create.
            if (wse.getOperation() == MpOperation.CREATE && wse.getGroupId() != null) {
                WorkSessionElementJPA prev = findCorrespondingDelete(session, wse.getGroupId(), rvId);
                if (prev != null) {
                    // Gaining a region version counts as attach and losing one as detach;
                    // everything else, with both versions present or both absent, is a rename,
                    // even when only the version changed.
                    if (wse.getRegionVersion() != null && prev.getRegionVersion() == null) {
                        hist.add(convertAttachEntry(wse, prev.getCode(), code));
                    } else if (wse.getRegionVersion() == null && prev.getRegionVersion() != null) {
                        hist.add(convertDetachEntry(wse, prev.getCode(), prev.getRegionVersion()));
                    } else {
                        hist.add(convertRenameEntry(wse, prev.getCode(), code));
                    }

                    // The search switches to the deleted element's code and version, and the queue
                    // is replaced, so the remaining sessions of the newer code are not visited; a
                    // rename from A to B in session S continues with sessions holding A that were
                    // updated before S.
                    code = prev.getCode();
                    rvId = prev.getRegionVersion() != null ? prev.getRegionVersion().getId() : null;
                    sessions = findSessions(user, type, code, maxTime);
                } else {
                    hist.add(convertDefaultEntry(wse));
                }
            } else {
                hist.add(convertDefaultEntry(wse));
            }
        }

        return hist;
    }

    /**
     * Only PARAMETER, FUNCTION and FLOW are handled, and any other type throws
     * OblevikRuntimeException. An empty result means the perspective returned no element or the
     * element's region version id is null.
     */
    private Optional<Integer> getRegionVersionId(MpElementType type, String code, String user, String profile) {
        Optional parRegionVersionId;
        switch (type) {
            case PARAMETER:
                parRegionVersionId = getParRegionVersionId(code, user, profile);
                break;
            case FUNCTION:
            case FLOW:
                parRegionVersionId = getFunRegionVersionId(code, user, profile);
                break;
            default:
                throw new OblevikRuntimeException("Operation not supported");
        }

        return parRegionVersionId;
    }

    private Optional<Integer> getParRegionVersionId(String code, String user, String profile) {
        return Optional.ofNullable(perspectiveProvider.getParameter(code, user, profile))
                .map(ParameterDto::getRegionVersionId);
    }

    private Optional<Integer> getFunRegionVersionId(String code, String user, String profile) {
        return Optional.ofNullable(perspectiveProvider.getFunction(code, user, profile))
                .map(FunctionDto::getRegionVersionId);
    }

    /**
     * Prefers a DELETE with the same group and the same region version, falls back to any DELETE
     * of that group, and returns null when the session has none.
     */
    private WorkSessionElementJPA findCorrespondingDelete(WorkSessionJPA session, Integer guid, Integer rvId) {
        return session.getElements().stream()
                .filter(wse -> wse.getOperation() == MpOperation.DELETE
                        && sameGroupId(wse, guid)
                        && sameVersion(wse, rvId)).findFirst()
                .orElseGet(() -> session.getElements().stream()
                        .filter(wse -> wse.getOperation() == MpOperation.DELETE
                                && sameGroupId(wse, guid)).findFirst()
                        .orElse(null));
    }

    /**
     * Sessions with a null end date come first, then the rest by end date, latest first; with
     * maxLastUpdate set, only sessions whose lastUpdate is strictly earlier are kept. The result
     * is copied into a LinkedList so the caller can poll it.
     */
    private Queue<WorkSessionJPA> findSessions(String user, MpElementType type, String code, Date maxLastUpdate) {
        List<WorkSessionJPA> sessions = workSessionElementDao.findSessionsHavingElement(type, code, user);
        sessions.sort(Comparator.comparing(WorkSessionJPA::getEndDate, Comparator.nullsFirst(Comparator.reverseOrder())));
        if (maxLastUpdate != null) {
            sessions = sessions.stream()
                    .filter(ws -> ws.getLastUpdate().before(maxLastUpdate))
                    .toList();
        }
        return new LinkedList<>(sessions);
    }

    /**
     * An exact match on type, code and region version wins; otherwise the first element with the
     * same type and code in any version is used.
     */
    private WorkSessionElementJPA find(WorkSessionJPA ws, MpElementType type, String code, Integer rvId) {
        return ws.getElements().stream()
                .filter(wse -> sameTypeCodeVersion(wse, type, code, rvId))
                .findFirst()
                .orElseGet(() -> ws.getElements().stream()
                        .filter(wse -> sameTypeCode(wse, type, code))
                        .findFirst()
                        .orElseThrow());
    }

    private boolean sameTypeCodeVersion(WorkSessionElementJPA wse, MpElementType type, String code, Integer rvId) {
        return wse.getType() == type && wse.getCode().equals(code) && sameVersion(wse, rvId);
    }

    private boolean sameTypeCode(WorkSessionElementJPA wse, MpElementType type, String code) {
        return wse.getType() == type && wse.getCode().equals(code);
    }

    /**
     * Null on both sides counts as a match, so a null rvId selects elements without a region
     * version.
     */
    private boolean sameVersion(WorkSessionElementJPA wse, Integer rvId) {
        Integer elementRvId = wse.getRegionVersion() != null ? wse.getRegionVersion().getId() : null;
        return Objects.equals(elementRvId, rvId);
    }

    private boolean sameGroupId(WorkSessionElementJPA wse, Integer groupId) {
        return Objects.equals(wse.getGroupId(), groupId);
    }

    private WorkSessionElementHistoryDto convertDefaultEntry(WorkSessionElementJPA wse) {
        return convert(wse);
    }

    /**
     * Both uids use the new element's region version, so only the code differs between them.
     */
    private WorkSessionElementHistoryDto convertRenameEntry(WorkSessionElementJPA wse, String prevCode, String nextCode) {
        return convert(wse)
                .withOperation(ElementOperation.RENAME)
                .withBeforeUid(uid(prevCode, wse.getRegionVersion(), wse.getType()))
                .withAfterUid(uid(nextCode, wse.getRegionVersion(), wse.getType()));
    }

    /**
     * The before uid has no version, and the after uid carries the new element's version.
     */
    private WorkSessionElementHistoryDto convertAttachEntry(WorkSessionElementJPA wse, String prevCode, String nextCode) {
        return convert(wse)
                .withOperation(ElementOperation.ATTACH)
                .withBeforeUid(uid(prevCode, null, wse.getType()))
                .withAfterUid(uid(nextCode, wse.getRegionVersion(), wse.getType()));
    }

    /**
     * Both uids use the deleted element's code; only the after uid drops the version.
     */
    private WorkSessionElementHistoryDto convertDetachEntry(WorkSessionElementJPA wse, String code, RegionVersion rv) {
        return convert(wse)
                .withOperation(ElementOperation.DETACH)
                .withBeforeUid(uid(code, rv, wse.getType()))
                .withAfterUid(uid(code, null, wse.getType()));
    }

    private WorkSessionElementHistoryDto convert(WorkSessionElementJPA wse) {
        WorkSessionJPA ws = wse.getWorkSession();

        String regionVersion = wse.getRegionVersion() != null ? versionUid(wse.getRegionVersion()) : null;
        WorkSessionElementHistoryDto dto = new WorkSessionElementHistoryDto(
                wse.getId(),
                ws.getUserName(),
                ws.getStatus(),
                wse.getOperationDate(),
                wse.getOperation(),
                wse.getElementId(),
                regionVersion,
                ws.getEndDate());
        dto.setElementCode(wse.getCode());
        dto.setOperation(ElementOperation.from(wse.getOperation()));

        // CREATE gets only an after uid, DELETE only a before uid, and UPDATE both, each equal to
        // this element's own uid; the rename, attach and detach builders later overwrite the
        // operation and the uids.
        String uid = uid(wse.getCode(), wse.getRegionVersion(), wse.getType());
        if (wse.getOperation() == MpOperation.CREATE || wse.getOperation() == MpOperation.UPDATE) {
            dto.setAfterUid(uid);
        }
        if (wse.getOperation() == MpOperation.UPDATE || wse.getOperation() == MpOperation.DELETE) {
            dto.setBeforeUid(uid);
        }

        return dto;
    }

    /**
     * For code X in region R, version 3, the uid is X@R/3; without a region version it is just X.
     * FLOW codes are passed through FlowPrefix.withoutPrefix first.
     */
    private String uid(String code, RegionVersion rv, MpElementType type) {
        return rv != null ? getCode(code, type) + "@" + versionUid(rv) : getCode(code, type);
    }

    private String getCode(String code, MpElementType type) {
        return MpElementType.FLOW == type
                ? FlowPrefix.withoutPrefix(code)
                : code;
    }

    /**
     * Yields regionCode/number, or an empty string when rv is null.
     */
    private String versionUid(RegionVersion rv) {
        return rv != null ? rv.getRegionCode() + "/" + rv.getNumber() : "";
    }

}
