/*
 * Static helper deciding whether a work session holds a DELETE of the same element, comparing
 * codes with their final bracketed suffix removed.
 */
package pl.dormezo.mpp.session.domain.check;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

final class CheckerUtils {

    private CheckerUtils() {
        throw new UnsupportedOperationException();
    }

    static boolean sessionContainsDeleteActionOnSameElement(String domainCodeWithoutElementCode, List<WorkSessionElement> sessionElements) {
        return sessionElements.stream()
                .anyMatch(sessionElement -> {
                    // substringBeforeLast cuts at the last '[', so "x[1][2]" becomes "x[1]"; a
                    // code with no '[' is kept whole, and a null code gives null.
                    String sessionElementWithoutElementCode = StringUtils.substringBeforeLast(sessionElement.getElementCode(), "[");
                    return containsDeleteAction(domainCodeWithoutElementCode, sessionElement, sessionElementWithoutElementCode);
                });
    }

    private static boolean containsDeleteAction(String domainCodeWithoutElementCode,
                                                WorkSessionElement sessionElement,
                                                String sessionElementWithoutElementCode) {
        // StringUtils.equals is null-safe, so two null codes count as the same element.
        return StringUtils.equals(domainCodeWithoutElementCode, sessionElementWithoutElementCode)
                && sessionElement.getOperation() == MpOperation.DELETE;
    }
}
