/*
 * One rule judging a domain element against its head version and all session elements; true means
 * an incorrect state.
 */
package pl.dormezo.mpp.session.domain.check;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

@FunctionalInterface
interface DomainStateCheckable {

    boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement, List<WorkSessionElement> sessionElements);

}
