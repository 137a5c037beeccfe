/*
 * Region version removal controller that never asks for confirmation. makeDecision ignores the
 * statistics and passes true to whichever handler setProcessHandler stored. Progress is reported
 * through a new logging listener on each call.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.List;

import pl.dormezo.mpp.mp.service.util.LoggingProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

public class ForcedVersionRemovingController implements RegionVersionRemovingController {
    private ProcessHandler handler;

    @Override
    public void interruptionReason(String reason) {
        //no operation
    }

    @Override
    public void makeDecision(List<RegionVersionStatistics> statistics) {
        // The handler stays null until setProcessHandler runs, so that call must come first.
        this.handler.handleProcess(true);
    }

    @Override
    public void setProcessHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    @Override
    public ProcessProgressListener getProgressListener() {
        return new LoggingProgressListener();
    }

    @Override
    public void processRemove() {
        //no operation
    }

}
