/*
 * Flags a CREATE session element that would add a second entry to a single-element collection. The
 * head must exist, must not be a multi-collection, and must share the element's region version id.
 * The session must also not delete the same element. A null element or head is treated as a
 * correct state.
 */
package pl.dormezo.mpp.session.domain.check;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

@Component
@Order(4)
public class OneElementCollectionChecker implements DomainStateCheckable {

    private static final Logger log = LoggerFactory.getLogger(OneElementCollectionChecker.class);

    /**
     * Checks if there are duplicates of elements in one element collection with in same region and version. If head
     * element is null, correct state is returned.
     *
     * @param element         session element
     * @param headElement     head element
     * @param sessionElements session elements
     * @return check of state
     */
    @Override
    public boolean isIncorrectState(WorkSessionElement element, DomainElementDto headElement,
                                    List<WorkSessionElement> sessionElements) {

        if (Objects.isNull(element) || Objects.isNull(headElement)) {
            log.debug("one of domain element or head element is null, returning correct state status");
            return false;
        }

        // The code is cut at its last '[' for the delete lookup; substringBeforeLast returns the
        // whole code when there is no '['.
        String domainCodeWithoutElementCode = StringUtils.substringBeforeLast(element.getElementCode(), "[");
        // Objects.equals treats two null region version ids as the same, so an element and head
        // that both lack a version also clash.
        boolean isIncorrectState = !headElement.isMultiCollection()
            && isSameRegionVersion(element.getRegionVersionId(), headElement.getRegionVersionId())
            && isCreateOperation(element, domainCodeWithoutElementCode, sessionElements);

        log.debug("is incorrectState? {} in one element collection checker", isIncorrectState);

        return isIncorrectState;
    }

    private boolean isCreateOperation(WorkSessionElement element, String domainCodeWithoutElementCode,
                                      List<WorkSessionElement> sessionElements) {
        // Besides the CREATE test, this also requires that the session holds no delete of the same
        // element.
        return element.getOperation() == MpOperation.CREATE
            && !CheckerUtils.sessionContainsDeleteActionOnSameElement(domainCodeWithoutElementCode, sessionElements);
    }

    private boolean isSameRegionVersion(Integer sessionDomainElementVersionId, Integer headDomainElementVersionId) {
        return Objects.equals(sessionDomainElementVersionId, headDomainElementVersionId);
    }
}
