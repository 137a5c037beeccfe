/*
 * Creates a region in the current profile, using the node's code and initial version. It requires
 * write rights for the profile and a valid current profile. An import result of SKIP goes through
 * the business-error policy, and an OK result marks the step finished.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import io.oblevik.runtime.model.region.RegionIdentifier;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.profile.region.RegionImportFacade;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.CreateRegion;

public class CreateRegionStepExecutor extends AbstractSuperpackStepExecutor<CreateRegion> {


    private static final Logger log = LoggerFactory.getLogger(CreateRegionStepExecutor.class);

    public static final String STEP_NAME = "createRegion";

    public CreateRegionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                    IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            nodeToObject(node, CreateRegion.class);

            AccessByProfileService accessService = this.serviceProvider.getAccessService();

            // The write-right check runs with the current profile code before controlProfile
            // confirms that the profile exists; without the right, the step records no-rights and
            // returns.
            if (!accessService.isWriteRight(this.getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }
            // Throws when no valid profile is selected, so the lines after it only run for an
            // existing profile.
            this.controlProfile(STEP_NAME);

            RegionImportFacade regionImportFacade = serviceProvider.getRegionImportFacade();
            // The region is identified by the current profile code plus the node's region code,
            // and its version is taken from the node's initial version code.
            RegionIdentifier regionIdentifier = new RegionIdentifier(getCurrentProfileCode(), this.nodeObject.getCode());
            regionIdentifier.setVersion(this.nodeObject.getInitialVersionCode());
            RegionImportResult regionImportResult = regionImportFacade.importRegion(regionIdentifier);
            // SKIP means the region already exists. Only a STOP policy turns this into an
            // exception; otherwise it is recorded as an error. OK means the region was created.
            if (regionAlreadyExists(regionImportResult)) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, message("superpack.createRegion.regionExists", this.nodeObject.getCode()));
            } else if (regionImportResult.getImportStatus().isOk()) {
                markFinished(STEP_NAME);
            }

        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

    /**
     * SKIP from the region import facade is the only status treated as "region exists".
     */
    private boolean regionAlreadyExists(RegionImportResult regionImportResult) {
        return GeneralImportStatus.SKIP == regionImportResult.getImportStatus();
    }

}
