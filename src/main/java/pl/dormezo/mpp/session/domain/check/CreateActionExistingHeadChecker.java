/*
 * Flags a session element as being in an incorrect state when it asks to create an element whose
 * head already exists. A non-blank region on the element, or a delete of the same element
 * elsewhere in the session, lifts the objection.
 */
package pl.dormezo.mpp.session.domain.check;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

/**
 * 'Create' operation works only when the head element does not exist.
 */
@Component
@Order(0)
public class CreateActionExistingHeadChecker implements DomainStateCheckable {

    private static final Logger log = LoggerFactory.getLogger(CreateActionExistingHeadChecker.class);

    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement,
                                    List<WorkSessionElement> sessionElements) {
        // All four conditions must hold for a flag. A CREATE with a non-blank region is left alone
        // here and is handled as region assignment by RegionChangeChecker.
        boolean isIncorrectState =
                domainElement.getOperation() == MpOperation.CREATE
                && headElement != null && StringUtils.isBlank(domainElement.getRegion())
                && !sessionContainsDeleteActionOnSameElement(domainElement, sessionElements);

        log.debug("is incorrect state? {} for create action and existing head element checker", isIncorrectState);

        return isIncorrectState;
    }

    private boolean sessionContainsDeleteActionOnSameElement(WorkSessionElement domainElement,
                                                             List<WorkSessionElement> sessionElements) {
        // The element code is cut at its last '[' before the session is searched for a delete;
        // substringBeforeLast returns the whole code when there is no '[' and null for a null
        // code.
        String domainCodeWithoutElementCode = StringUtils.substringBeforeLast(domainElement.getElementCode(), "[");
        return CheckerUtils.sessionContainsDeleteActionOnSameElement(domainCodeWithoutElementCode, sessionElements);
    }
}
