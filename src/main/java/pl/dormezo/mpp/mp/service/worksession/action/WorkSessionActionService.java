package pl.dormezo.mpp.mp.service.worksession.action;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;

public interface WorkSessionActionService {
    /**
     * Process element removed from work session.
     *
     * @param workSession session
     * @param element     element
     */
    void processElementRemoved(@NotNull WorkSessionJPA workSession, @NotNull WorkSessionElementJPA element);
}
