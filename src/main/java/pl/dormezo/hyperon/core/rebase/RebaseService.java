package pl.dormezo.hyperon.core.rebase;

import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Brings the elements of a work session up to date with changes published since they were taken.
 */
public interface RebaseService {

    RebaseStatus findElementsToRebase(int sessionId, ProcessProgressListener listener);

    void rebaseElements(RebaseStatus toRebase);
}
