/*
 * Approves processing on every decision. Once a handler is set, each decision call logs the sizes
 * of the three collections and calls handleProcess(true). It never asks for element details.
 * setHandler must be called before a decision, otherwise the decision call does nothing.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.worksession.CohesionConflictElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;

public class ForceProcessChangedElementController implements ChangedElementController {

    private static final Logger log = LoggerFactory.getLogger(ForceProcessChangedElementController.class);
    private ProcessHandler handler;

    @Override
    public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements, Collection<WorkSessionChangedElementDto> toRebaseElements, Collection<CohesionConflictElement> cohesionConflictElements) {
        if(null != handler) {

            log.info("Force processing, elements changed: {}, to rebase: {}, cohesion conflict elements: {}",
                    changedElements.size(), toRebaseElements.size(), cohesionConflictElements.size());

            // Passing true approves processing whatever the collections hold, including when all
            // three are empty.
            handler.handleProcess(true);
        }
    }

    @Override
    public void setHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean needDetails() {
        return false;
    }
}
