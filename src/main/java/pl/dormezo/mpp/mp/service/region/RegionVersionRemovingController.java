/*
 * Contract for a controller that decides on region version removal from statistics, answers
 * through the process handler it is given, and supplies a progress listener.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

public interface RegionVersionRemovingController {

    void interruptionReason(String message);

    void makeDecision(final List<RegionVersionStatistics> statistics);

    void setProcessHandler(ProcessHandler handler);

    ProcessProgressListener getProgressListener();

    void processRemove();
}
