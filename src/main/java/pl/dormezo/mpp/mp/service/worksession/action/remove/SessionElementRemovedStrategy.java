/*
 * Handles an element removed from a work session: applies reports whether an implementation
 * handles the element, and process does the handling.
 */
package pl.dormezo.mpp.mp.service.worksession.action.remove;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;

public interface SessionElementRemovedStrategy {

    void process(@NotNull WorkSessionJPA workSession, @NotNull WorkSessionElementJPA element);

    boolean applies(@NotNull WorkSessionElementJPA element);
}
