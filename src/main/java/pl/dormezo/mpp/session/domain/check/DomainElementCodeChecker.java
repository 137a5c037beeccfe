/*
 * Flags a CREATE session element when another stored element with the same code would clash with
 * it. The session list is first reduced to a map from base element id to operation, so that
 * siblings the session deletes can be skipped. The element is then loaded through
 * DomainElementService, and its candidates are queried by code, collection id, parent id and
 * profile code. Each candidate other than the element itself counts as a clash when exactly one of
 * the pair has region version info, or when both have equal info, including both null.
 * DomainElementService is fetched from the application context in setUp, so no check can run
 * before setUp.
 */
package pl.dormezo.mpp.session.domain.check;

import javax.annotation.PostConstruct;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.exception.domain.DomainElementNotFoundException;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;

/**
 * Checks whether there any correction of domain element is necessary. Correct state is when created elements are
 * unique by code and regionVersionInfo.
 * All types of elements should be checked and verified by this checker.
 */
@Component
@Order(1)
public class DomainElementCodeChecker implements DomainStateCheckable, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DomainElementCodeChecker.class);

    private ApplicationContext applicationContext;

    /**
     * Looked up from the context instead of injected, and null until setUp runs.
     */
    private DomainElementService elementService;

    @PostConstruct
    public void setUp() {
        this.elementService = applicationContext.getBean(DomainElementService.class);
    }

    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement,
                                    DomainElementDto headDomainElement,
                                    List<WorkSessionElement> sessionElements) {

        if (domainElement.getOperation() != MpOperation.CREATE) {
            log.debug("operation isn't CREATE, returning correct state status");
            return false;
        }
        // The map is rebuilt on every call from the whole session list.
        Map<Integer, MpOperation> baseElementToOperationMapping = createBaseElementIdOperationMapping(sessionElements);
        boolean isIncorrectState = isIncorrectState(domainElement, baseElementToOperationMapping);
        log.debug("is incorrectState? {} in domain element code checker", isIncorrectState);

        return isIncorrectState;
    }

    private Map<Integer, MpOperation> createBaseElementIdOperationMapping(List<WorkSessionElement> sessionElements) {
        // Collectors.toMap throws IllegalStateException when two domain-object entries share a
        // base id, and a null operation raises NullPointerException. The session therefore must
        // hold at most one such entry per base element, each with an operation.
        return sessionElements.stream()
                .filter(sessionElement -> MpElementType.DOMAIN_OBJECT.equals(sessionElement.getElementType()))
                .filter(sessionElement -> Objects.nonNull(sessionElement.getBaseElementId()))
                .collect(Collectors.toMap(WorkSessionElement::getBaseElementId, WorkSessionElement::getOperation));
    }

    /**
     * Gets element by id and checks if there are created duplicates. Uses a map
     * in which element base id and operation is mapped in order to know if other elements
     * have been deleted in work session.
     * @param domainElement session element
     * @param baseElementToOperationMapping map with base element id to operation mapping
     * @return check of state
     */
    private boolean isIncorrectState(WorkSessionElement domainElement,
                                     Map<Integer, MpOperation> baseElementToOperationMapping) {
        // A stored element that cannot be found is an error, not a correct state, and carries the
        // session element's id.
        return elementService.findElementById(domainElement.getElementId())
                .map(element -> duplicatedElementsExist(element, baseElementToOperationMapping))
                .orElseThrow(() -> new DomainElementNotFoundException(domainElement.getElementId()));
    }

    private boolean duplicatedElementsExist(DomainElementDto currentElement,
                                            Map<Integer, MpOperation> domainSessionElements) {

        Collection<DomainElementDto> elementsWithSameCode = elementService.getElementsWithSameCode(
                currentElement.getCode(), currentElement.getCollectionId(),
                currentElement.getParentId(), currentElement.getProfileCode());

        // Returns on the first clash. The element itself may be among the results, so it is
        // skipped by id.
        for (DomainElementDto element : elementsWithSameCode) {
            if (Objects.equals(element.getId(), currentElement.getId())) {
                continue;
            }

            if (duplicateExists(currentElement, element, domainSessionElements)) {
                return true;
            }
        }
        return false;
    }

    private boolean duplicateExists(DomainElementDto currentElement,
                                    DomainElementDto otherElement,
                                    Map<Integer, MpOperation> domainSessionElements) {

        // Deletion in the session wins over the other tests, so a deleted sibling never clashes.
        if (isOtherElementDeleted(otherElement, domainSessionElements)) {
            return false;
        }

        // Example: current "R1" against other null is one attached, so it clashes; "R1" against
        // "R1" clashes as the same version; "R1" against "R2" does not clash; null against "" is
        // blank on both sides and unequal under StringUtils.equals, so it does not clash.
        if (isOneAttachedAndOneNot(currentElement, otherElement)) {
            return true;
        }

        if (isSameRegionVersion(currentElement, otherElement)) {
            return true;
        }

        return false;
    }

    private boolean isOtherElementDeleted(DomainElementDto otherElement,
                                          Map<Integer, MpOperation> domainSessionElements) {
        // Siblings absent from the map give null, which is not DELETE, so they stay candidates.
        return MpOperation.DELETE == domainSessionElements.get(otherElement.getId());
    }

    private boolean isOneAttachedAndOneNot(DomainElementDto currentElement, DomainElementDto element) {
        // Because && binds tighter than ||, this is true exactly when one value is blank and the
        // other is not.
        return StringUtils.isNotBlank(currentElement.getRegionVersionInfo())
            && StringUtils.isBlank(element.getRegionVersionInfo())
                || StringUtils.isNotBlank(element.getRegionVersionInfo())
            && StringUtils.isBlank(currentElement.getRegionVersionInfo());
    }

    private boolean isSameRegionVersion(DomainElementDto currentElement, DomainElementDto element) {
        return StringUtils.equals(currentElement.getRegionVersionInfo(), element.getRegionVersionInfo());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
