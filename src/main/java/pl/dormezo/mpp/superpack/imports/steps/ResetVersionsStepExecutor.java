/*
 * Runs the step that resets the current user to the system versions of regions. It parses the
 * node, requires write rights on the current profile, then calls controlProfile. Next,
 * RegionService performs the reset, and the step is marked finished. A node that cannot be parsed
 * is handled through the node's system-error policy.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class ResetVersionsStepExecutor extends AbstractSuperpackStepExecutor<MppPack.ResetVersions> {

    private static final Logger log = LoggerFactory.getLogger(ResetVersionsStepExecutor.class);

    public static final String STEP_NAME = "resetVersions";

    ResetVersionsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            // Parsing happens before the rights check, so a malformed node always ends in the
            // JAXBException branch even for a user without rights.
            nodeToObject(node, MppPack.ResetVersions.class);
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // Write rights are checked for the profile code given at construction; without them
            // the step ends as lacking rights and no reset happens.
            if (!accessService.isWriteRight(getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }
            controlProfile(STEP_NAME);

            RegionService regionService = serviceProvider.getRegionService();
            // The reset applies to the current user's selection only, and markFinished runs only
            // after it returns.
            regionService.resetToSystemVersionForCurrentUser();

            markFinished(STEP_NAME);
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

}
