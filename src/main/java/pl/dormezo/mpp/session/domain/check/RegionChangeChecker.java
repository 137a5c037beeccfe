/*
 * Flags a session element whose region version differs from its head's. Several early exits each
 * return a correct state: a null element or head, a CREATE carrying a region name, an element
 * based on this very head, and a CREATE whose session also deletes the same element. Two different
 * version ids that RegionVersionComparator places in the same region are also accepted. Any other
 * mismatch, including exactly one side null, is incorrect.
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
import pl.dormezo.mpp.mp.service.region.RegionVersionComparator;

@Order(3)
@Component
@RequiredArgsConstructor
public class RegionChangeChecker implements DomainStateCheckable {

    private static final Logger log = LoggerFactory.getLogger(RegionChangeChecker.class);

    /** comparison of region versions */
    private final RegionVersionComparator regionVersionComparator;

    /**
     * Checks if session element doesn't belong to the region which is still
     * changing in the head session.
     */
    @Override
    public boolean isIncorrectState(WorkSessionElement element,
                                    DomainElementDto headElement,
                                    List<WorkSessionElement> sessionElements) {

        if (Objects.isNull(element) || Objects.isNull(headElement)) {
            log.debug("one of domain element or head element is null, returning correct state status");
            return false;
        }

        // A CREATE with a non-blank region is treated as assigning a region and is never flagged
        // here, whatever the versions.
        if (isAssignRegionAction(element)) {
            log.debug("is assign region action, returning correct state status");
            return false;
        }

        // The session element changes this very head, so a region difference is expected.
        if (Integer.valueOf(headElement.getId()).equals(element.getBaseElementId())) {
            log.debug("change in head is changing region, returning correct state status");
            return false;
        }

        if (element.getOperation() == MpOperation.CREATE) {
            if (CheckerUtils.sessionContainsDeleteActionOnSameElement(
                    StringUtils.substringBeforeLast(element.getElementCode(), "["), sessionElements)) {
                log.debug("session contains delete action on same element, returning correct state status");
                return false;
            }
        }

        /* different versions of the same region are accepted */
        final Integer sessionRegionVersionId = element.getRegionVersionId();
        final Integer headRegionVersionId = headElement.getRegionVersionId();
        // Example: session version 5 and head version 6. If the comparator places both in one
        // region the state is correct; otherwise control falls through and the mismatch is
        // flagged.
        if (sessionRegionVersionId != null && headRegionVersionId != null
                && !sessionRegionVersionId.equals(headRegionVersionId)) {
            if (this.regionVersionComparator.isTheSameRegion(sessionRegionVersionId, headRegionVersionId)) {
                return false;
            }
        }

        // This point is reached with equal ids, with one or both ids null, or with ids from
        // different regions. Two null ids count as equal and are not flagged.
        boolean isIncorrectState = !isSameRegionVersion(sessionRegionVersionId, headRegionVersionId);
        log.debug("is incorrect state? {} for region change checker", isIncorrectState);

        return isIncorrectState;
    }

    private boolean isAssignRegionAction(WorkSessionElement element) {
        // This is the same condition under which CreateActionExistingHeadChecker exempts a create.
        return StringUtils.isNotBlank(element.getRegion()) && element.getOperation() == MpOperation.CREATE;
    }

    private boolean isSameRegionVersion(Integer sessionDomainElementVersionId, Integer headDomainElementVersionId) {
        return Objects.equals(sessionDomainElementVersionId, headDomainElementVersionId);
    }
}
