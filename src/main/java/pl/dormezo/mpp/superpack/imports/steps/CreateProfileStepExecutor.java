/*
 * Creates a profile from the node's code, upper-cased, and can also import its tag configuration.
 * After a rights check, importProfileAndConfiguration imports the profile through the
 * ProfileImportFacade and treats a SKIP result as "already exists". When a default tag is set and
 * the profile result is OK or SKIP, it checks that the tag exists and imports a
 * ProfileConfigurationModel built from the node's flags. The step is marked finished only when no
 * branch returns early.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;
import static pl.dormezo.mpp.mp.service.security.UserRoleChecker.hasAnyRights;

import javax.xml.bind.JAXBException;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportFacade;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.CreateProfile;

public class CreateProfileStepExecutor extends AbstractSuperpackStepExecutor<CreateProfile> {


    private static final Logger log = LoggerFactory.getLogger(CreateProfileStepExecutor.class);

    public static final String STEP_NAME = "createProfile";

    public CreateProfileStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                     IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    public void execute(Node node) {
        try {
            nodeToObject(node, CreateProfile.class);

            // Without system-config rights the step records a no-rights error and returns, so the
            // profile import is never attempted.
            if (!hasAnyRights(PackUtils.createListWithSystemConfigRights())) {
                this.markNoRights(STEP_NAME);
                return;
            }

            importProfileAndConfiguration();
        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
    }

    protected void importProfileAndConfiguration() {
        ProfileImportFacade profileImportFacade = this.serviceProvider.getProfileImportFacade();
        // The code is upper-cased before the import, so "abc" and "ABC" refer to the same profile.
        String importedProfileCode = nodeObject.getCode().toUpperCase();
        ProfileImportResult importResult = profileImportFacade.importProfile(importedProfileCode, false);

        // A SKIP result counts as "profile exists". Under a non-STOP policy the error is only
        // recorded and execution goes on, so the configuration can still be imported onto the
        // existing profile.
        if (isProfileAlreadyExists(importResult)) {
            breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, message("superpack.createProfile.profileExists", nodeObject.getCode().toUpperCase()));
        }

        // Configuration is processed only when a default tag is given and the profile result is OK
        // or SKIP; any other result goes straight to markFinished.
        if (shouldProcessImportProfileConfiguration(importResult)) {
            boolean tagExistsOnEnvironment = isTagExistsOnEnvironment();
            // A tag that does not exist on the environment goes through the business-error policy,
            // and the step then returns without marking itself finished.
            if (!tagExistsOnEnvironment || StringUtils.isBlank(nodeObject.getDefaultTag())) {
                breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, message("superpack.createProfile.tagNotExists", nodeObject.getDefaultTag().toUpperCase()));
                return;
            }
            // A false result means a skip or warning was already recorded, so the step returns
            // without a done entry.
            boolean isProfileConfigurationImportSuccessful = importProfileConfiguration(profileImportFacade, importedProfileCode);
            if (!isProfileConfigurationImportSuccessful) {
                return;
            }
        }
        markFinished(STEP_NAME);
    }

    private boolean shouldProcessImportProfileConfiguration(ProfileImportResult importResult) {
        return StringUtils.isNotBlank(nodeObject.getDefaultTag()) && isOKOrSkipImportStatus(importResult);
    }

    private boolean isOKOrSkipImportStatus(ProfileImportResult importResult) {
        return importResult.getImportStatus() == GeneralImportStatus.OK || importResult.getImportStatus() == GeneralImportStatus.SKIP;
    }

    private boolean isTagExistsOnEnvironment() {
        TagService tagService = serviceProvider.getTagService();
        Optional<TagDto> optionalTagDto = tagService.get(nodeObject.getDefaultTag());
        return optionalTagDto.isPresent();
    }

    private boolean importProfileConfiguration(ProfileImportFacade profileImportFacade, String importedProfileCode) {
        ProfileConfigurationModel profileConfigurationModel = getProfileConfigurationModel();
        // The third argument is true here, while importProfile above passes false.
        ProfileConfigurationImportResult profileConfigurationImportResult = profileImportFacade.importProfileConfiguration(importedProfileCode, profileConfigurationModel, true);
        GeneralImportStatus profileConfigurationImportStatus = profileConfigurationImportResult.getImportStatus();
        return getProfileConfigurationImportResult(importedProfileCode, profileConfigurationImportStatus);
    }

    /**
     * SKIP is recorded as skipped and ERROR or WARNING as a warning; both return false. Any other
     * status returns true and lets the caller mark the step finished.
     */
    private boolean getProfileConfigurationImportResult(String importedProfileCode, GeneralImportStatus profileConfigurationImportStatus) {
        if (profileConfigurationImportStatus == GeneralImportStatus.SKIP) {
            this.markSkipped(STEP_NAME, importedProfileCode);
            return false;
        }
        if (isProfileConfigurationImportStatusOccursWithErrorOrWarning(profileConfigurationImportStatus)) {
            this.registerWarningStatus(STEP_NAME, message("superpack.setProfileConfiguration.importError"));
            return false;
        }
        return true;
    }

    private ProfileConfigurationModel getProfileConfigurationModel() {
        ProfileConfigurationModel model = new ProfileConfigurationModel();
        // The tag is upper-cased the same way as the profile code; the four boolean flags are
        // copied unchanged from the node.
        model.setDefaultTag(this.nodeObject.getDefaultTag().toUpperCase());
        model.setAddTagAutomaticallyToNewFunctions(this.nodeObject.isAddTagAutomaticallyToNewFunctions());
        model.setAddTagAutomaticallyToNewParameters(this.nodeObject.isAddTagAutomaticallyToNewParameters());
        model.setShouldFilterFunctions(this.nodeObject.isUseTagToFilterFunctions());
        model.setShouldFilterParameters(this.nodeObject.isUseTagToFilterParameters());
        return model;
    }

    private boolean isProfileConfigurationImportStatusOccursWithErrorOrWarning(GeneralImportStatus profileConfigurationImportStatus) {
        return profileConfigurationImportStatus == GeneralImportStatus.ERROR || profileConfigurationImportStatus == GeneralImportStatus.WARNING;
    }

    private boolean isProfileAlreadyExists(ProfileImportResult importResult) {
        return GeneralImportStatus.SKIP == importResult.getImportStatus();
    }

}
