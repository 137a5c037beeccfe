/*
 * Lets clone windows check whether a code already exists and save a clone, reporting progress to a
 * listener.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;

public interface ParFunCloneService {

    void saveClone(Trackable trackable, ProcessProgressListener listener);

    ExistenceStatus getStatus(String code);
}
