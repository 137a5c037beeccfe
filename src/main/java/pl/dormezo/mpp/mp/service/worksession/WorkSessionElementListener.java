package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

/**
 * Applies a work session's status change (publish, rollback...) to one element of its type.
 */
public interface WorkSessionElementListener {

    void performOperation(int workSessionId, int id, WorkSessionStatus status);
}
