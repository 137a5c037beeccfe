/*
 * Imports one profile from a snapshot: its context, the profile record, its configuration, its
 * regions, region versions and schedules. Most methods only log and delegate to
 * ProfileImportFacade or RegionImportService. Context import goes through a ContextImportStep that
 * the constructor builds, and schedules are converted from models to DTOs before they are handed
 * on. The profile configuration import has its own logic. It reads a JSON file, requires a
 * non-blank default tag that exists upper-cased in TagService, and reports every problem as a SKIP
 * or ERROR result rather than throwing.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportFacade;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.converter.RegionScheduleModelConverter;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;
import pl.dormezo.mpp.snapshot.util.JsonFileUtil;

@Service
public class SnapshotImportProfileServiceImpl implements SnapshotImportProfileService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportProfileServiceImpl.class);

    private final ProfileImportFacade profileImportFacade;
    private final RegionImportService regionImportService;
    private final ContextImportStep contextImportStep;
    private final RegionScheduleModelConverter scheduleConverter;
    private final TagService tagService;

    @Autowired
    SnapshotImportProfileServiceImpl(ProfileImportFacade profileImportFacade,
                                     RegionImportService regionImportService, TagService tagService,
                                     SandboxImporter contextImporter) {
        this.profileImportFacade = profileImportFacade;
        this.regionImportService = regionImportService;
        this.tagService = tagService;
        // The context step is built here instead of being injected, with its own
        // FileSystemSnapshotHelper, so each service instance uses one ContextImportStep for every
        // importContext call.
        this.contextImportStep = new ContextImportStep(contextImporter, new FileSystemSnapshotHelper());
        // The schedule converter is also created locally; importSchedule needs it to turn
        // RegionScheduleModel objects into the DTOs that RegionImportService accepts.
        this.scheduleConverter = new RegionScheduleModelConverter();
    }

    @Override
    public ContextImportResult importContext(Path path, String profileCode) {
        ContextImportResult result = contextImportStep.save(path, profileCode);
        log.debug("Context import result:{}", result);
        return result;
    }

    @Override
    public ProfileImportResult importProfile(String profileCode, String profileDescription, ElementConfiguration profileConfiguration) {
        log.debug("adding profile:{}", profileCode);
        // Whether the profile import overrides existing data is not passed in directly;
        // FilterUtils derives it from the element configuration.
        return profileImportFacade.importProfile(profileCode, profileDescription, FilterUtils.isOverrideImport(profileConfiguration));
    }

    @Override
    public ProfileConfigurationImportResult importProfileConfiguration(Path path, String profileCode) {
        // A missing configuration file is not a failure; the profile is reported as SKIP with a
        // message naming the profile code.
        if (!Files.exists(path)) {
            return getProfileConfigurationNoFileImportResult(profileCode);
        }

        log.debug("adding profile configuration: {}", profileCode);

        try {
            // There are three outcomes. A model that was read goes on to the default-tag check. An
            // empty Optional from readFile is reported as SKIP, which the log message treats as an
            // empty Profile.json. An IOException becomes an ERROR result carrying the exception
            // message.
            return JsonFileUtil.readFile(ProfileConfigurationModel.class, path)
                    .map(model -> getProfileConfigurationDefaultTagImportResult(model, profileCode))
                    .orElseGet(() -> getProfileConfigurationEmptyFileImportResult(profileCode));
        } catch (IOException e) {
            // The exception is logged with an empty message; the stack trace is the only detail in
            // the log, while the caller gets e.getMessage() in the result.
            log.error("", e);
            return new ProfileConfigurationImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    private ProfileConfigurationImportResult getProfileConfigurationNoFileImportResult(String profileCode) {
        String msg = String.format("Config file for profile: %s does not exist.", profileCode);
        log.info(msg);
        return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode, msg);
    }

    private ProfileConfigurationImportResult getProfileConfigurationDefaultTagImportResult(ProfileConfigurationModel model, String profileCode) {
        String profileDefaultTag = model.getDefaultTag();

        // StringUtils.isBlank covers null, empty and whitespace-only tags, so all three produce
        // SKIP before any tag lookup is made.
        if (StringUtils.isBlank(profileDefaultTag)) {
            return getProfileConfigurationBlankDefaultTagImportResult(profileCode);
        }

        // Tags are looked up in upper case, so a default tag "core" in the file is searched for as
        // "CORE". toUpperCase() without arguments uses the JVM default locale.
        String upperCasedProfileDefaultTag = profileDefaultTag.toUpperCase();
        Optional<TagDto> optionalDefaultTagDto = tagService.get(upperCasedProfileDefaultTag);

        // Only the presence of the tag matters; the found TagDto is not used. When the tag exists,
        // the whole model is handed to the facade with the third argument fixed to true.
        Optional<ProfileConfigurationImportResult> profileConfigurationImportResult = optionalDefaultTagDto
                .map(tagDto -> profileImportFacade.importProfileConfiguration(profileCode, model, true));

        // An unknown tag yields ERROR, not SKIP, and the message names the upper-cased tag that
        // was searched for.
        return profileConfigurationImportResult
                .orElseGet(() -> getProfileConfigurationErrorImportResult(profileCode, upperCasedProfileDefaultTag));
    }

    private ProfileConfigurationImportResult getProfileConfigurationBlankDefaultTagImportResult(String profileCode) {
        log.debug("profile configuration was not imported because of an empty default tag");
        return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode,
                Messages.message("import.profile.emptyDefaultTag"));
    }

    private ProfileConfigurationImportResult getProfileConfigurationEmptyFileImportResult(String profileCode) {
        log.debug("profile configuration was not imported because of empty Profile.json file");
        return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode, Messages.message("import.profile.profileJsonEmpty"));
    }

    private ProfileConfigurationImportResult getProfileConfigurationErrorImportResult(String profileCode,
                                                                                      String upperCasedProfileDefaultTag) {
        log.debug("there is no tag: {} on the environment. Profile configuration was not imported",
                upperCasedProfileDefaultTag);
        return new ProfileConfigurationImportResult(GeneralImportStatus.ERROR, profileCode,
                Messages.message("import.profile.tagDoesNotExists", new Object[]{upperCasedProfileDefaultTag}));
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier identifier, boolean active) {
        return regionImportService.importRegionVersion(identifier, active);
    }

    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionScheduleModel> schedules,
                                                            boolean findScheduleById) {
        // Schedules are converted as a whole list and then imported in one delegated call;
        // findScheduleById is passed through unchanged.
        List<RegionVersionScheduleDto> scheduleDtos = scheduleConverter.toDto(schedules);
        return regionImportService.importSchedule(regionIdentifier, scheduleDtos, findScheduleById);
    }

    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        log.debug("importing region:{}", regionIdentifier);
        return regionImportService.importRegion(regionIdentifier);
    }

    @Override
    public void setActiveVersionForRegion(RegionIdentifier regionIdentifier) {
        log.debug("set active version for region:{}", regionIdentifier);
        regionImportService.setActiveVersionForRegion(regionIdentifier);
    }

    @Override
    public void updateSystemVersionForRegion(RegionIdentifier regionIdentifier) {
        log.debug("update system version for region:{}", regionIdentifier);
        regionImportService.updateSystemVersionForRegion(regionIdentifier);
    }

    @Override
    public void deleteRegionByCodeAndProfileCode(RegionIdentifier regionIdentifier) {
        log.debug("delete region :{} from system", regionIdentifier);
        regionImportService.deleteRegionByCodeAndProfileCode(regionIdentifier);
    }

}
