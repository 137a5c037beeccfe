/*
 * Flags a session element that changes or deletes something whose head element is missing. For
 * operations other than CREATE, it first decides from the head passed in whether a matching head
 * exists. Only when no head was passed does it fall back to the user's cached tree: the session's
 * user name is loaded through WorkSessionDao, and the cache is asked whether the parent path still
 * lists the base element as a child. The element counts as incorrect only when both steps report
 * the head missing.
 */
package pl.dormezo.mpp.session.domain.check;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.region.RegionVersionComparator;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil;

@Order(2)
@Component
@RequiredArgsConstructor
class MissingHeadElementChecker implements DomainStateCheckable {

    private static final Logger log = LoggerFactory.getLogger(MissingHeadElementChecker.class);
    private final RegionVersionComparator regionVersionComparator;
    private final DomainCacheService cacheService;
    private final WorkSessionDao workSessionDao;

    /**
     * Only session elements with an operation other than create are checked.
     *
     * @param domainElement     session element
     * @param headDomainElement head element
     * @param sessionElements   session elements
     * @return check of state
     */
    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement,
                                    DomainElementDto headDomainElement,
                                    List<WorkSessionElement> sessionElements) {
        // The && short-circuits, so CREATE elements never reach the head lookups.
        boolean isIncorrectState = domainElement.getOperation() != MpOperation.CREATE
            && noHeadElementExists(domainElement, headDomainElement);

        log.debug("is incorrectState? {} in missing head element checker", isIncorrectState);

        return isIncorrectState;
    }

    private boolean noHeadElementExists(WorkSessionElement domainElement,
                                        DomainElementDto headDomainElement) {
        // When a head was passed but does not match, checkByParentPath returns true at once, so a
        // non-matching head alone is enough to flag the element.
        return noHeadExists(domainElement, headDomainElement) && checkByParentPath(domainElement, headDomainElement);
    }

    /**
     * A null head means missing. Another version of the same region counts as present. Otherwise
     * the head must be the element's base; a null base id counts as missing.
     */
    private boolean noHeadExists(WorkSessionElement domainElement, DomainElementDto headToCompare) {
        boolean result;
        if (Objects.isNull(headToCompare)) {
            result = true;
        } else if (domainElement.getRegionVersionId() != null && headToCompare.getRegionVersionId() != null
            && !Objects.equals(domainElement.getRegionVersionId(), headToCompare.getRegionVersionId())
            && regionVersionComparator.isTheSameRegion(domainElement.getRegionVersionId(),
                    headToCompare.getRegionVersionId())) {

            result = false;

        } else {
            // Compares the head's int id with the unboxed base id. With head id 7, a base id of 7
            // gives false (head present) and a base id of 8 gives true.
            result = domainElement.getBaseElementId() == null
                || headToCompare.getId() != domainElement.getBaseElementId().intValue();
        }
        return result;
    }

    private boolean checkByParentPath(WorkSessionElement domainElement, DomainElementDto headToCompare) {
        if (Objects.nonNull(headToCompare)) {
            return true;
        }

        // With no head and no base id there is nothing to look up, so the element counts as
        // missing.
        Integer childId = domainElement.getBaseElementId();
        return childId == null || checkByChildId(domainElement, childId);
    }

    private boolean checkByChildId(WorkSessionElement domainElement, Integer childId) {
        // The session returned by the DAO is dereferenced directly, so it must exist.
        String userName = workSessionDao.getWorkSessionById(domainElement.getSessionId())
                .getUserName();

        String myPath = getPath(domainElement.getElementCode());
        String profileCode = getProfile(domainElement.getElementCode());

        // Drops the last two path segments: "/a/b/c" becomes "/a/b" and then "/a". For "/a/b" the
        // result is "", which is replaced by the root "/".
        String parentPath = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(myPath, "/"), "/");

        if (StringUtils.isBlank(parentPath)) {
            parentPath = "/";
        }
        // The head counts as missing when the cached parent no longer lists the base id as a
        // child.
        return !cacheService.containsChild(profileCode, userName, parentPath, childId);
    }

    private String getProfile(String elementCode) {
        return WorkSessionUtil.getProfileFromDomainElement(elementCode);
    }

    private String getPath(String elementCode) {
        return WorkSessionUtil.getPathFromDomainElement(elementCode);
    }
}
