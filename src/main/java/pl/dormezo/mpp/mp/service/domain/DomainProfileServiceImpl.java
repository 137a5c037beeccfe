/*
 * Manages domain profiles. It reads them as DTOs through the DAO and converter, creates them
 * together with access rights, updates or renames them, and deletes a profile only when it is not
 * in use. An update first checks the incoming entity is not null. If the code changed, it rejects
 * a code that is already taken, moves the rights to the new code, deletes the old row and saves
 * the new one. It then makes sure the current code has rights, reloads the stored row and copies
 * code, description and, if changed, the configuration onto it before saving. A delete throws
 * while the profile is used, otherwise clears the code in related objects, removes the row and
 * then its access rights.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.ProfileConfiguration;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.converter.DomainProfileConverter;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileExistsException;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileIsNullException;
import pl.dormezo.mpp.mp.service.domain.exception.UsedDomainProfileException;

@Service
public class DomainProfileServiceImpl implements DomainProfileService {

    private static final Logger log = LoggerFactory.getLogger(DomainProfileServiceImpl.class);

    private final DomainProfileDao profileDao;
    private final SystemRightService rightService;
    private final DomainProfileUtils profileUtils;
    private final AccessByProfileService accessService;

    /**
     * Created here rather than injected, so every method of the service uses this one converter
     * instance.
     */
    private final DomainProfileConverter profileConverter = new DomainProfileConverter();

    @Transactional
    @Override
    public List<DomainProfileDto> getAll() {
        log.debug("fetching all domain profiles");
        // The DAO hands back DTOs directly, so unlike the single-profile lookups there is no
        // converter step.
        return profileDao.findAllOrderByCode();
    }

    @Transactional
    @Override
    public List<DomainProfileDto> getAllWithDetails() {
        log.debug("fetching all domain profiles with details");

        return profileDao.findAllWithDetails();
    }

    @Transactional
    @Override
    public List<String> getAllProfilesCodes() {
        // Codes come in the same order as getAll returns the profiles; with no profiles the result
        // is an empty list.
        return getAll().stream().map(DomainProfileDto::getCode).collect(Collectors.toList());
    }

    @Transactional
    @Override
    public Optional<DomainProfileDto> findConfigurationDetailsFor(String profileCode) {
        Optional<DomainProfile> entity = profileDao.findByCodeWithDetails(profileCode);
        // An empty Optional means no profile has this code; otherwise the entity loaded with its
        // details is converted to a DTO.
        return entity.map(profileConverter::toDto);
    }

    @Transactional
    @Override
    public void deleteProfileIfNotUsedOrThrow(String profileCode) {
        log.debug("entering delete DomainProfile with code: {}", profileCode);

        // The profile is deleted before its rights, so a used profile throws before any right is
        // touched; if no profile has the code, nothing is deleted but the rights deletion still
        // runs.
        deleteProfileIfNotUsed(profileCode);
        rightService.deleteProfileAccessRights(profileCode);

        log.debug("DomainProfile with code: {} deleted successfully", profileCode);
    }

    @Transactional
    @Override
    public DomainProfileDto findByCode(String profileCode) {
        // Returns null rather than an empty Optional when the code is unknown; exists relies on
        // that null.
        return profileDao.findById(profileCode)
                .map(profileConverter::toDto)
                .orElse(null);
    }

    @Transactional
    @Override
    public void save(final DomainProfileDto profile) {
        log.debug("saving profile: {}", profile);
        // Checked before conversion so the converter is never handed a null profile.
        if (profile == null) {
            final String message = "Save failed";
            log.error("Can not process save operation because of null profile");
            throw new DomainProfileIsNullException(message);
        }

        DomainProfile domainProfile = profileConverter.toModel(profile);
        // The code is the id, so this rejects a second profile with the same code before any
        // rights are created for it.
        throwIfExists(domainProfile);

        rightService.addProfileRights(domainProfile.getCode());
        profileDao.save(domainProfile);
    }

    @Transactional(readOnly = true)
    @Override
    public boolean exists(final String profileCode) {

        // True exactly when findByCode finds a row; the row is converted only to be tested against
        // null.
        return findByCode(profileCode) != null;
    }

    @Transactional(readOnly = true)
    @Override
    public List<DomainProfileDto> getAllUserAllowedProfiles() {
        List<DomainProfileDto> allProfiles = getAllWithDetails();

        // Drops each profile for which the access service reports no read right and keeps the rest
        // in the order getAllWithDetails gave them.
        return allProfiles.stream()
                .filter(profile -> !accessService.isNoReadRight(profile.getCode()))
                .toList();
    }

    @Override
    @Transactional
    public void updateExistingProfile(DomainProfileDto bean, String oldCode) {
        log.debug("updating existing DomainProfile: {} where previous code was: {}", bean, oldCode);

        // The DTO is converted to an entity and all checks and writes happen in the private
        // overload that takes the old code.
        updateExistingProfile(profileConverter.toModel(bean), oldCode);

        log.debug("DomainProfile: {} where previous code was: {} saved successfully", bean, oldCode);
    }

    private void updateExistingProfile(DomainProfile domainProfile, String oldCode) {
        // Throws DomainProfileIsNullException when the converter yields no entity, so nothing
        // below runs on null.
        throwIfDomainProfileIsNull(domainProfile, oldCode);

        // A null oldCode counts as unchanged. Example: oldCode "A" and new code "B" fail if "B"
        // exists, then move rights from "A" to "B", delete "A" (failing if it is used) and save
        // "B".
        if (codeChanged(domainProfile, oldCode)) {
            throwIfExists(domainProfile);
            rightService.changeProfileRights(oldCode, domainProfile.getCode());
            renameUnusedProfileOrThrow(domainProfile, oldCode);
        }

        // Runs whether or not the code changed and adds rights for the current code when the right
        // service reports none for it.
        if (noAccessRights(domainProfile.getCode())) {
            rightService.addProfileRights(domainProfile.getCode());
        }

        // Looks up by the current, possibly new, code, so after a rename it finds the row just
        // saved; if no row is found, nothing more is written.
        profileDao.findById(domainProfile.getCode())
                .ifPresent(freshDomainProfile -> updateExistingProfile(domainProfile, freshDomainProfile));
    }

    private void renameUnusedProfileOrThrow(DomainProfile domainProfile, String oldCode) {
        // Deleting the old code also clears it in related objects and deletes its access rights,
        // and throws UsedDomainProfileException before the new entity is saved when the old
        // profile is in use.
        deleteProfileIfNotUsedOrThrow(oldCode);
        profileDao.save(domainProfile);
    }

    private void updateExistingProfile(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        // Code and description are always copied; the configuration is copied only when
        // isProfileConfigurationChanged reports a difference.
        updateCodeAndDescription(domainProfile, freshDomainProfile);

        //isProfileConfigurationChanged checks if received profileConfiguration should update old one
        if (isProfileConfigurationChanged(domainProfile, freshDomainProfile)) {
            updateProfileDetails(domainProfile, freshDomainProfile);
        }

        // The reloaded entity is the one saved, so any field not copied above keeps its stored
        // value.
        profileDao.save(freshDomainProfile);
    }

    private void updateCodeAndDescription(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        freshDomainProfile.setCode(domainProfile.getCode());
        freshDomainProfile.setDescription(domainProfile.getDescription());
    }

    /**
     * True when the stored or the incoming entity has no configuration, or when any of the six
     * flags or the default tag differs from the incoming one.
     */
    private boolean isProfileConfigurationChanged(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        ProfileConfiguration profileConfiguration = domainProfile.getProfileConfiguration();
        ProfileConfiguration freshProfileConfiguration = freshDomainProfile.getProfileConfiguration();

        return freshProfileConfiguration == null || profileConfiguration == null ||
                profileConfiguration.isAddTagAutomaticallyToNewFunctions() != freshProfileConfiguration.isAddTagAutomaticallyToNewFunctions() ||
                profileConfiguration.isAddTagAutomaticallyToNewParameters() != freshProfileConfiguration.isAddTagAutomaticallyToNewParameters() ||
                profileConfiguration.isAddTagAutomaticallyToNewFlows() != freshProfileConfiguration.isAddTagAutomaticallyToNewFlows() ||
                profileConfiguration.isShouldFilterFunctions() != freshProfileConfiguration.isShouldFilterFunctions() ||
                profileConfiguration.isShouldFilterParameters() != freshProfileConfiguration.isShouldFilterParameters() ||
                profileConfiguration.isShouldFilterFlows() != freshProfileConfiguration.isShouldFilterFlows() ||
                profileConfiguration.isNotEqualDefaultTag(freshProfileConfiguration.getDefaultTag());
    }

    @Override
    @Transactional
    public void updateProfileConfiguration(final DomainProfileDto bean, final String oldCode) {
        log.debug("updating profile configuration for existing DomainProfile: {} where previous code was: {}", bean, oldCode);

        DomainProfile domainProfile = profileConverter.toModel(bean);
        // True whenever the incoming code differs from oldCode, with nulls compared safely; the
        // rename then goes through the full update path before the configuration is written.
        if (codeExistAndWasChanged(domainProfile, oldCode)) {
            updateExistingProfile(bean, oldCode);
        }

        // Loads the row for the incoming code with its details, overwrites description and
        // configuration on it, and saves it again.
        profileDao.findByCodeWithDetails(domainProfile.getCode())
                .ifPresent(foundProfile -> {
                    updateProfileDetails(domainProfile, foundProfile);
                    profileDao.save(foundProfile);
                });

        log.debug("DomainProfile: {} where previous code was: {} saved successfully", domainProfile, oldCode);
    }

    private void updateProfileDetails(final DomainProfile domainProfile, final  DomainProfile existingProfile) {
        existingProfile.setDescription(domainProfile.getDescription());

        final  ProfileConfiguration config = domainProfile.getProfileConfiguration();
        // A DTO with no configuration removes the stored one instead of leaving it unchanged.
        if (config == null) {
            existingProfile.setProfileConfiguration(null);
            return;
        }

        updateExistingProfileConfiguration(existingProfile, config);
    }

    private void updateExistingProfileConfiguration(final DomainProfile existingProfile,
                                                    final  ProfileConfiguration profileConfiguration) {
        if (profileConfiguration == null) {
            existingProfile.setProfileConfiguration(null);
            return;
        }

        // A stored profile without configuration gets a new empty one, which is then filled from
        // the incoming values.
        if (existingProfile.getProfileConfiguration() == null) {
            existingProfile.setProfileConfiguration(new ProfileConfiguration());
        }

        fillProfileConfigurationInProfile(existingProfile, profileConfiguration);
    }

    private void fillProfileConfigurationInProfile(final DomainProfile existingProfile,
                                                   final  ProfileConfiguration profileConfiguration) {
        final  ProfileConfiguration existingProfileConfiguration = existingProfile.getProfileConfiguration();

        // The configuration takes its owner's code here and the back reference to the profile at
        // the end, so both sides stay linked.
        existingProfileConfiguration.setCode(existingProfile.getCode());
        existingProfileConfiguration.setDefaultTag(profileConfiguration.getDefaultTag());
        existingProfileConfiguration.setShouldFilterParameters(profileConfiguration.isShouldFilterParameters());
        existingProfileConfiguration.setShouldFilterFunctions(profileConfiguration.isShouldFilterFunctions());
        existingProfileConfiguration.setShouldFilterFlows(profileConfiguration.isShouldFilterFlows());
        existingProfileConfiguration.setAddTagAutomaticallyToNewParameters(profileConfiguration.isAddTagAutomaticallyToNewParameters());
        existingProfileConfiguration.setAddTagAutomaticallyToNewFunctions(profileConfiguration.isAddTagAutomaticallyToNewFunctions());
        existingProfileConfiguration.setAddTagAutomaticallyToNewFlows(profileConfiguration.isAddTagAutomaticallyToNewFlows());
        existingProfileConfiguration.setProfile(existingProfile);
    }

    private void throwIfDomainProfileIsNull(DomainProfile domainProfile, String oldCode) {
        if (domainProfile == null) {
            final String message = "Update failed";
            log.error("Save failed! DomainProfile is null , where previous code was: {}", oldCode);
            throw new DomainProfileIsNullException(message);
        }
    }

    private boolean codeExistAndWasChanged(DomainProfile profile, String oldCode) {
        // StringUtils.equals treats two nulls as equal and null against a code as different, so a
        // null oldCode with a non-null code returns true.
        return !StringUtils.equals(profile.getCode(), oldCode);
    }

    private boolean noAccessRights(String code) {
        return !rightService.isRightsForProfile(code);
    }

    private boolean codeChanged(DomainProfile newBean, String oldCode) {
        // Unlike codeExistAndWasChanged, a null oldCode gives false here, so the update path skips
        // the rename.
        return oldCode != null &&
                !oldCode.equals(newBean.getCode());
    }

    private void deleteProfileIfNotUsed(String profileCode) {
        // When no profile has this code nothing happens; the isUsed flag on the returned DTO
        // decides whether deletion may go on.
        profileDao.findOneByCode(profileCode)
                .ifPresent(profileDTO -> {
                    throwIfUsed(profileDTO);
                    // References in regions, types and elements are cleared before the row is
                    // removed, so none of them still holds the code.
                    profileUtils.clearProfileInAllRelatedObjects(profileCode);
                    profileDao.deleteById(profileCode);
                });
    }

    private void throwIfUsed(DomainProfileDto domainProfileDto) {
        if (domainProfileDto.isUsed()) {
            log.debug("DomainProfile {} is used, aborting", domainProfileDto.getCode());
            throw new UsedDomainProfileException(String.format("DomainProfile %s is used, aborting", domainProfileDto.getCode()));
        }
    }

    private void throwIfExists(DomainProfile domainProfile) {
        // The code is checked as the entity id, so the test matches the key the row is saved
        // under.
        if (profileDao.existsById(domainProfile.getCode())) {
            log.debug("DomainProfile {} exists, aborting process", domainProfile);
            throw new DomainProfileExistsException(String.format("DomainProfile %s exists, aborting process", domainProfile));
        }
    }

    public DomainProfileServiceImpl(
            final DomainProfileDao profileDao,
            final SystemRightService rightService,
            final DomainProfileUtils profileUtils,
            final  AccessByProfileService accessService) {
        this.profileDao = profileDao;
        this.rightService = rightService;
        this.profileUtils = profileUtils;
        this.accessService = accessService;

    }
}
