/*
 * Imports profiles by code through DomainProfileService and reports each outcome as a result
 * object. importProfile looks the profile up by upper-cased code. It then either saves a new one
 * or, when allowed and something differs, updates its description. importProfileConfiguration
 * copies tag-filter settings from a snapshot model onto the stored profile. Exceptions in
 * importProfile become ERROR results, while importProfileConfiguration lets them propagate.
 */
package pl.dormezo.mpp.imports.profile;

import pl.dormezo.mpp.utils.Messages;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProfileImportFacadeImpl implements ProfileImportFacade {

    private final DomainProfileService profileService;

    @Override
    public ProfileImportResult importProfile(String profileCode, boolean overrideIfExists) {
        return importProfile(profileCode, null, overrideIfExists);
    }

    @Override
    public ProfileImportResult importProfile(String profileCode, String description, boolean overrideIfExists) {
        log.debug("importing profile with code:{}", profileCode);
        try {
            final DomainProfileDto currentProfile = getProfile(profileCode);
            if (currentProfile == null) {
                return importNewProfile(profileCode, description);
            } else {
                return updateProfile(currentProfile, profileCode, description, overrideIfExists);
            }
        } catch (Exception e) {
            log.error("", e);
            return new ProfileImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    @Override
    public ProfileConfigurationImportResult importProfileConfiguration(String profileCode, ProfileConfigurationModel configModel, boolean overrideIfExists) {
        log.debug("importing profile and configuration with code:{}", profileCode);
        if (configModel == null) {
            return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode,
                    Messages.message("snapshot.import.profile.config.empty", profileCode));
        }
        if (StringUtils.isBlank(configModel.getDefaultTag())) {
            return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode,
                    Messages.message("snapshot.import.profile.config.noDefaultTag", profileCode));
        }
        // overrideIfExists is not used here; the configuration is always updated
        final Optional<DomainProfileDto> profileWithConfig = profileService.findConfigurationDetailsFor(profileCode);
        // The configuration lookup is tried first, and findByCode runs only when it is empty, with
        // the upper-cased code.
        DomainProfileDto domainProfileDto = profileWithConfig.orElseGet(() -> getProfile(profileCode));
        return updateProfileConfig(domainProfileDto, configModel);
    }

    private DomainProfileDto getProfile(String profileCode) {
        return profileService.findByCode(profileCode.toUpperCase());
    }

    /**
     * Returns SKIP with the "exists" message both when overriding is off and when nothing differs,
     * so re-importing an identical profile never counts as an update.
     */
    private ProfileImportResult updateProfile(DomainProfileDto currentProfile, String oldProfileCode, String description, boolean overrideIfExists) {
        if (overrideIfExists && somethingIsChanged(currentProfile, oldProfileCode, description)) {
            log.debug("profile:{} already exists, updating instead", oldProfileCode);
            updateProfile(currentProfile, oldProfileCode, description);
            log.debug("profile:{} updated", oldProfileCode);
            return new ProfileImportResult(GeneralImportStatus.OK, ProfileImportResult.Action.UPDATED, oldProfileCode);
        } else {
            log.debug("profile:{} exists and updating is forbidden", oldProfileCode);
            return new ProfileImportResult(GeneralImportStatus.SKIP, oldProfileCode,
                    Messages.message("import.profile.exists", oldProfileCode));
        }
    }

    /**
     * Compares the stored code with the code as given, case-sensitively, so a stored "ABC" against
     * a given "abc" counts as a change. A null description on both sides counts as equal.
     */
    private boolean somethingIsChanged(DomainProfileDto currentProfile, String oldProfileCode, String description) {
        return !StringUtils.equals(currentProfile.getCode(), oldProfileCode) ||
                !StringUtils.equals(currentProfile.getDescription(), description);
    }

    /**
     * Overwrites all seven configuration fields from the model and saves with the profile's own
     * code as the key. The result has OK status and no message.
     */
    private ProfileConfigurationImportResult updateProfileConfig(DomainProfileDto dto, ProfileConfigurationModel model) {
        dto.setDefaultTag(model.getDefaultTag());
        dto.setUseTagToFilterParameters(model.isShouldFilterParameters());
        dto.setUseTagToFilterFunctions(model.isShouldFilterFunctions());
        dto.setUseTagToFilterFlows(model.isShouldFilterFlows());
        dto.setAddTagAutomaticallyToNewFunctions(model.isAddTagAutomaticallyToNewFunctions());
        dto.setAddTagAutomaticallyToNewParameters(model.isAddTagAutomaticallyToNewParameters());
        dto.setAddTagAutomaticallyToNewFlows(model.isAddTagAutomaticallyToNewFlows());
        profileService.updateProfileConfiguration(dto, dto.getCode());
        return new ProfileConfigurationImportResult(GeneralImportStatus.OK, dto.getCode());
    }

    /**
     * Only the description changes on the DTO. The code passed in goes to the service as a
     * separate argument, while the DTO keeps its stored code.
     */
    private void updateProfile(DomainProfileDto existingProfile, String oldProfileCode, String description) {
        existingProfile.setDescription(description);
        profileService.updateExistingProfile(existingProfile, oldProfileCode);
    }

    private ProfileImportResult importNewProfile(String profileCode, String description) {
        log.debug("importing profile:{}", profileCode);
        final DomainProfileDto domainProfileDto = createProfileDto(profileCode, description);
        profileService.save(domainProfileDto);
        log.debug("profile:{} imported", profileCode);
        return new ProfileImportResult(GeneralImportStatus.OK, ProfileImportResult.Action.CREATED, profileCode);
    }

    /**
     * Sets only the code and the description; every other field is left as the builder leaves it.
     */
    private DomainProfileDto createProfileDto(String profileCode, String description) {
        return DomainProfileDto.builder()
                .code(profileCode)
                .description(description)
                .build();
    }

}
