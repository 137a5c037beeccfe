package pl.dormezo.mpp.mp.service.region;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

/**
 * Controller that makes decision if versions removing process should be interrupted or not
 */
public interface VersionRemovingController {

   /**
    * Message that shows user info about process interruption
    *
    * @param message interruption message to show by controller
    */
   void interruptionReason(String message);

   /**
    * Takes decision if process should be continued.
    *
    * @param statistics statistics about all objects connected with removing version. Statistics are used to inform about removing many elements
    */
   void makeDecision(VersionStatistics statistics);

   /**
    * Sets handler that informs if process should be continued.
    *
    * @param handler handler that informs if process should be continued.
    */
   void setProcessHandler(ProcessHandler handler);

   /**
    * {@link ProcessProgressListener} is used to inform about status of current process
    *
    * @return {@link ProcessProgressListener} is used to inform about status of current process
    */
   ProcessProgressListener getProgressListener();

}
