/*
 * Runs a superpack step that copies an existing region version under a new version number. execute
 * unmarshals the step node into nodeObject and checks the current profile's write right. It then
 * looks up the region, the source version and the destination version, in that order. A failed
 * lookup is routed through breakOrOnlyRegisterWithBusinessException with the step's
 * onBusinessError setting. The facade's clone is called, the version cache reloaded and the step
 * marked finished only when the region and the source exist and the destination number is still
 * free. Progress from the clone reaches the step's two listeners through an anonymous
 * ProcessProgressListener.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class CreateVersionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.CreateVersion> {

   private static final Logger log = LoggerFactory.getLogger(CreateVersionStepExecutor.class);

   public static final String STEP_NAME = "createVersion";

   public CreateVersionStepExecutor(ServiceProvider serviceProvider,
                                    ProgressListener progressListener,
                                    IntegerProgressListener detailProgressListener,
                                    String currentProfileCode) {
      super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
   }

   @Override
   public void execute(Node node) {

      try {
         // Fills nodeObject, which every later lookup reads. A parse failure jumps to the
         // JAXBException handler, which uses the onSystemError setting instead of onBusinessError.
         nodeToObject(node, MppPack.CreateVersion.class);
         AccessByProfileService accessService = serviceProvider.getAccessService();
         if (!accessService.isWriteRight(getCurrentProfileCode())) {
            // Without write right the step is only marked and left; no region is read or changed.
            markNoRights(STEP_NAME);
            return;
         }
         // Runs after the rights check, so a profile without write right never reaches this
         // control.
         controlProfile(STEP_NAME);
         RegionService regionService = serviceProvider.getRegionService();
         RegionDto currentRegion = regionService.getByCode(nodeObject.getRegion(), getCurrentProfileCode());
         if (currentRegion == null) {
            breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.noRegion", nodeObject.getRegion()));
         } else {
            checkAndCloneVersion(regionService, currentRegion, getCurrentProfileCode());
         }
      } catch (JAXBException e) {
         log.error("", e);
         breakOrOnlyRegisterWithBusinessException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
      }
   }

   private void checkAndCloneVersion(RegionService regionService, RegionDto currentRegion, String currentProfileCode) {
      // Versions are found by the region's id plus the version number given in the step, so the
      // same number can exist under other regions.
      RegionVersionDto srcVersion = regionService.findVersionBy(currentRegion.getId(), nodeObject.getSrcVersion());
      if (srcVersion == null) {
         breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.noSrcVersion", nodeObject.getSrcVersion()));
      } else {
         checkDstVersionAndClone(regionService, currentRegion, srcVersion, currentProfileCode);
      }
   }

   private void checkDstVersionAndClone(RegionService regionService, RegionDto currentRegion, RegionVersionDto srcVersion, String currentProfileCode) {
      RegionVersionDto dstVersion = regionService.findVersionBy(currentRegion.getId(), nodeObject.getDstVersion());
      if (dstVersion != null) {
         breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createVersion.dstVersionExists", nodeObject.getDstVersion()));
      } else {
         // The source DTO itself is renumbered to the destination number, so the clone call
         // receives the target number through the object it copies from.
         srcVersion.setNumber(nodeObject.getDstVersion());
         cloneVersion(regionService, srcVersion, currentProfileCode);
         markFinished(STEP_NAME);
      }
   }

   private void cloneVersion(RegionService regionService, RegionVersionDto srcVersion, String currentProfileCode) {
      serviceProvider.getFacade().cloneRegionVersion(srcVersion, createProcessProgressListener(), currentProfileCode);
      // Reloaded after the clone returns, so the service's version cache is refreshed once the new
      // version has been created.
      regionService.reloadVersionCache();
   }

   private ProcessProgressListener createProcessProgressListener() {
      return new ProcessProgressListener() {
         // Hold the totals last reported by setHeadTotal and setSubheadingTotal. The progress
         // calls reuse them, so a position reported before its total is set is sent with a total
         // of 0.
         int globalTotal = 0;
         int detailTotal = 0;

         @Override
         public void setSubheadingTotal(int i) {
            this.detailTotal = i;
            // Restarts the detail bar at position 0 of the new total; for example,
            // setSubheadingTotal(5) reports 0 of 5.
            detailProgressListener.nextStep(0, i);
         }

         @Override
         public void setHeadTotal(int i) {
            this.globalTotal = i;
         }

         @Override
         public void processSubheading(int i, String s) {
            detailProgressListener.nextStep(i, detailTotal);
         }

         @Override
         public void processIsFinished(String s) {

         }

         @Override
         public void processHeadPosition(int i, String s) {
            // The head position i is not passed on; only the label s and the stored head total
            // reach nextFile.
            progressListener.nextFile(s, globalTotal);
         }
      };
   }

}
