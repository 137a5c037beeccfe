/*
 * Switches the current user's preferred profile to the one named in a setProfile import step.
 * execute binds the node into nodeObject, then looks up the profile by its upper-cased code
 * through the profile service. If no profile has that code, it records an error file status and
 * also applies the step's business-error handling. Otherwise setProfile updates the user's
 * preference and marks the step finished.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class SetProfileStepExecutor extends AbstractSuperpackStepExecutor<MppPack.SetProfile> {

    private static final Logger log = LoggerFactory.getLogger(SetProfileStepExecutor.class);

    public static final String STEP_NAME = "setProfile";


    public SetProfileStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.SetProfile.class);
            DomainProfileService profileService = serviceProvider.getProfileService();
            DomainProfileDto currentProfile = profileService.findByCode(getProfileCode());
            // A missing profile is reported twice: once as an ERROR file status, then through the
            // onBusinessError policy, which may stop the pack.
            if (currentProfile == null) {
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(STEP_NAME, Messages.message("superpack.setProfile.profileNoExists", getProfileCode()), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.setProfile.profileNoExists", getProfileCode()));
            } else {
                setProfile();
            }
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }

    }

    /**
     * Runs only after execute has bound nodeObject and confirmed the profile exists, because
     * getProfileCode reads the bound element.
     */
    protected void setProfile() {
        UserUtils userUtils = serviceProvider.getUserUtils();
        userUtils.updateCurrentUserPreferredProfile(getProfileCode());
        markFinished(STEP_NAME);
    }

    /**
     * Upper-cases the code, so "abc" in the pack and "ABC" in the profile store refer to the same
     * profile, both for the lookup and the preference update.
     */
    protected String getProfileCode() {
        return nodeObject.getProfile().toUpperCase();
    }
}
