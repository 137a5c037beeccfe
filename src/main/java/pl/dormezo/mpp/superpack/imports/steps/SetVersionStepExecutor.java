/*
 * Activates a named version of a region for the logged-in user during a superpack import. The step
 * first checks read rights for the current profile and stops early when they are missing. It then
 * resolves the region by code within that profile, finds the version by region id and version
 * name, and selects the version only when it is not already active. A missing region or version
 * goes through the step's business-error policy; a version that is already active is recorded as
 * an error file status.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class SetVersionStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetVersion> {

    private static final Logger log = LoggerFactory.getLogger(SetVersionStepExecutor.class);

    public static final String STEP_NAME = "setVersion";


    public SetVersionStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetVersion.class);

            AccessByProfileService accessService = serviceProvider.getAccessService();
            // Without read rights the step is marked as lacking rights and returns before any
            // region lookup.
            if (accessService.isNoReadRight(getCurrentProfileCode())) {
                markNoRights(STEP_NAME);
                return;
            }

            RegionService regionService = serviceProvider.getRegionService();
            RegionDto currentRegion = regionService.getByCode(nodeObject.getRegion(), getCurrentProfileCode());
            // The region is looked up within the current profile, so a code that exists only under
            // another profile also takes this branch.
            if (currentRegion == null) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.setVersion.noRegion", nodeObject.getRegion()));
            } else {
                checkAndSetVersion(regionService, currentRegion);
            }
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

    private void checkAndSetVersion(RegionService regionService, RegionDto currentRegion) {
        // The version is searched by the resolved region's id, which is why the region must be
        // found first.
        RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), nodeObject.getVersion());
        if (version == null) {
            breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.setVersion.noVersion", nodeObject.getVersion()));
        } else {
            checkIfNotActiveAndSet(regionService, version);
        }
    }

    private void checkIfNotActiveAndSet(RegionService regionService, RegionVersionDto version) {
        // Both the active-version check and the cache reload use the logged-in user's name, so the
        // change applies to that user only.
        if (regionService.isNotActiveVersionForUser(version.getId(), LoginHelper.getCurrentUserName())) {
            regionService.selectVersion(version);
            regionService.reloadUserViewCache(LoginHelper.getCurrentUserName()); // tylko jak zmiana wersji
            markFinished(STEP_NAME);
        } else {
            // An already active version is only written to the import status; the business-error
            // policy is not applied and the step is not marked finished.
            spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, Messages.message("superpack.setVersion.isActive", nodeObject.getVersion()), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        }
    }
}
