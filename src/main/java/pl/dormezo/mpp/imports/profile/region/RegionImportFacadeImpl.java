/*
 * Imports regions, region versions and version schedules through RegionService and reports every
 * outcome as an import result with status OK, SKIP, WARNING or ERROR instead of letting exceptions
 * escape. Each public method first looks the region up by profile code and region code. A missing
 * region is created by importRegion but ends version and schedule imports with ERROR. Existing
 * regions and versions are never recreated; they are reported as SKIP, optionally after
 * overwriting their description. Schedules must pass VersionScheduleValidator before saving, and
 * the list import replaces the region's whole stored schedule only when the incoming set differs
 * from it.
 */
package pl.dormezo.mpp.imports.profile.region;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.region.RegionService;

@Service
public class RegionImportFacadeImpl implements RegionImportFacade {

  private static final Logger log = LoggerFactory.getLogger(RegionImportFacadeImpl.class);

  /**
   * Sole collaborator for every lookup, save, delete and cache reload; the schedule validator is
   * also built on it.
   */
  private final RegionService regionService;

  @Autowired
  public RegionImportFacadeImpl(RegionService regionService) {
    this.regionService = regionService;
  }

  @Override
  public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
    log.debug("importing region:{}", regionIdentifier);

    String profileCode = regionIdentifier.getProfileCode();
    String regionCode = regionIdentifier.getRegionCode();
    // Any exception from lookup, creation or saving is logged and returned as an ERROR result
    // holding the exception message, so callers never see it thrown.
    try {
      RegionDto existingRegion = getRegion(profileCode, regionCode);

      // A null lookup means the region does not exist yet, so it is created and reported OK; an
      // existing region always ends as SKIP, even when its description was just overwritten.
      if (existingRegion == null) {
        return importNewRegion(profileCode, regionCode, regionIdentifier);
      }
      updateRegionDescription(regionIdentifier, profileCode, existingRegion);
      return getExistingRegionImportResult(profileCode, regionCode);
    } catch (Exception e) {
      log.error("", e);
      return new RegionImportResult(
          GeneralImportStatus.ERROR,
          createRegionIdentifier(profileCode, regionCode),
          e.getMessage());
    }
  }

  private void updateRegionDescription(
      RegionIdentifier regionIdentifier, String profileCode, RegionDto existingRegion) {
    // The existing region is changed and saved only when the identifier asks to override the
    // description; otherwise nothing is written.
    if (regionIdentifier.isOverrideDescription()) {
      existingRegion.setDescription(regionIdentifier.getDescription());
      regionService.save(existingRegion, profileCode);
    }
  }

  private RegionDto getRegion(String profileCode, String regionCode) {
    return regionService.getByCode(regionCode, profileCode);
  }

  private RegionImportResult importNewRegion(
      String profileCode, String regionCode, RegionIdentifier regionIdentifier) {
    log.debug("creating new region:{} for profile:{}", regionCode, profileCode);

    RegionDto newRegion = createNewRegionDto(profileCode, regionCode, regionIdentifier);
    regionService.importRegion(newRegion);
    return new RegionImportResult(
        GeneralImportStatus.OK, createRegionIdentifier(profileCode, regionCode));
  }

  private RegionDto createNewRegionDto(
      String profileCode, String regionCode, RegionIdentifier regionIdentifier) {
    RegionDto region = new RegionDto(regionCode);
    // Creation date and user come from the current clock and login context, while the identifier
    // supplies the initial version and the description.
    region.setCreatedDate(new Date());
    region.setProfileCode(profileCode);
    region.setCreatedBy(LoginHelper.getCurrentUserName());
    region.setDescription(Messages.message("common.draft"));
    region.setInitialVersion(regionIdentifier.getVersion());
    region.setDescription(regionIdentifier.getDescription());
    return region;
  }

  private RegionImportResult getExistingRegionImportResult(String profileCode, String regionCode) {
    log.debug("region:{} for profile:{} exists, skipping...", regionCode, profileCode);

    // The message arguments are region code then profile code, in that order.
    return new RegionImportResult(
        GeneralImportStatus.SKIP,
        createRegionIdentifier(profileCode, regionCode),
        Messages.message("import.region.exists", new Object[] {regionCode, profileCode}));
  }

  private RegionIdentifier createRegionIdentifier(String profileCode, String regionCode) {
    return new RegionIdentifier(profileCode, regionCode);
  }

  @Override
  public RegionVersionImportResult importRegionVersion(
      RegionVersionIdentifier regionVersionIdentifier) {
    // Versions imported through this overload are created active.
    return importRegionVersion(regionVersionIdentifier, true);
  }

  @Override
  public RegionVersionImportResult importRegionVersion(
      RegionVersionIdentifier regionVersionIdentifier, boolean active) {
    log.debug("importing region version:{}", regionVersionIdentifier);

    try {
      RegionDto region =
          getRegion(
              regionVersionIdentifier.getProfileCode(), regionVersionIdentifier.getRegionCode());

      // A version cannot be attached without its region, so the import stops with ERROR before any
      // version lookup.
      if (region == null) {
        return getMissingRegionImportResult(regionVersionIdentifier);
      }
      // The version is looked up by the region's numeric id together with the version string from
      // the identifier.
      RegionVersionDto version = getRegionVersion(region.getId(), regionVersionIdentifier.getVersion());

      // Only a missing version is created and reported OK; an existing one ends as SKIP, after an
      // optional description overwrite saved through the two-argument service call.
      if (version == null) {
        return saveNewVersion(region.getId(), regionVersionIdentifier, active);
      } else {
        updateVersionDescription(regionVersionIdentifier, version);
      }
      return getExistingVersionImportResult(regionVersionIdentifier);
    } catch (Exception e) {
      log.error("", e);
      return new RegionVersionImportResult(
          GeneralImportStatus.ERROR, regionVersionIdentifier, e.getMessage());
    }
  }

  private void updateVersionDescription(
      RegionVersionIdentifier regionVersionIdentifier, RegionVersionDto version) {
    if (regionVersionIdentifier.isOverrideDescription()) {
      version.setDescription(regionVersionIdentifier.getDescription());
      regionService.importRegionVersion(version, true);
    }
  }

  private RegionVersionImportResult getMissingRegionImportResult(
      RegionVersionIdentifier regionVersionIdentifier) {
    log.debug("no region found for version:{}, aborting import", regionVersionIdentifier);

    return new RegionVersionImportResult(
        GeneralImportStatus.ERROR,
        regionVersionIdentifier,
        Messages.message(
            "import.region.missing",
            new Object[] {
                regionVersionIdentifier.getRegionCode(),
                regionVersionIdentifier.getProfileCode()}));
  }

  private RegionVersionDto getRegionVersion(int regionId, String version) {
    return regionService.findVersionBy(regionId, version);
  }

  private RegionVersionImportResult saveNewVersion(
      int regionId, RegionVersionIdentifier regionVersionIdentifier, boolean active) {
    RegionVersionDto newVersion = createNewVersion(regionId, regionVersionIdentifier, active);
    log.debug("saving new version:{}", newVersion);
    Integer regionVersionId = regionService.importRegionVersion(newVersion);

    // The version cache is reloaded only when the service returns an id, but the result is OK
    // either way because the id is not inspected further.
    if (regionVersionId != null) {
      regionService.reloadVersionCache();
    }
    log.debug("version:{} saved", newVersion.getNumber());
    return new RegionVersionImportResult(GeneralImportStatus.OK, regionVersionIdentifier);
  }

  private RegionVersionDto createNewVersion(
      int regionId, RegionVersionIdentifier regionVersionIdentifier, boolean active) {
    RegionVersionDto version = new RegionVersionDto();
    version.setRegionId(regionId);
    version.setRegionCode(regionVersionIdentifier.getRegionCode());
    version.setCreatedBy(LoginHelper.getCurrentUserName());
    version.setNumber(regionVersionIdentifier.getVersion());
    version.setCreatedDate(new Date());
    // The flag comes from the caller; the one-argument importRegionVersion passes true.
    version.setActive(active);
    version.setDescription(regionVersionIdentifier.getDescription());
    return version;
  }

  private RegionVersionImportResult getExistingVersionImportResult(
      RegionVersionIdentifier regionVersionIdentifier) {
    log.debug("version:{} exists, aborting import", regionVersionIdentifier);

    return new RegionVersionImportResult(
        GeneralImportStatus.SKIP,
        regionVersionIdentifier,
        Messages.message(
            "import.version.exists",
            new Object[] {
                regionVersionIdentifier.getVersion(),
                regionVersionIdentifier.getRegionCode(),
                regionVersionIdentifier.getProfileCode()}));
  }

  @Override
  public VersionScheduleImportResult importSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto) {
    // Defaults findScheduleById to true.
    return importSchedule(regionIdentifier, regionVersionScheduleDto, true);
  }

  @Override
  public VersionScheduleImportResult importSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto,
      boolean findScheduleById) {
    log.debug("importing schedule:{} for region:{}", regionVersionScheduleDto, regionIdentifier);

    // Unlike the list import, this path neither compares with nor deletes the region's stored
    // schedules; it validates and saves only the one entry.
    try {
      RegionDto region = getRegion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
      if (region == null) {
        return getMissingRegionImportResult(regionIdentifier);
      }
      return validateAndSaveSchedule(regionIdentifier, regionVersionScheduleDto, findScheduleById);
    } catch (Exception e) {
      log.error("", e);
      return new VersionScheduleImportResult(
          GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
    }
  }

  private VersionScheduleImportResult getMissingRegionImportResult(
      RegionIdentifier regionIdentifier) {
    log.debug("region:{} not found", regionIdentifier);

    return new VersionScheduleImportResult(
        GeneralImportStatus.ERROR,
        regionIdentifier,
        Messages.message(
            "import.region.missing",
            new Object[] {regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode()}));
  }

  private VersionScheduleImportResult validateAndSaveSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto,
      boolean findScheduleById) {
    log.debug("saving schedule:{} in region:{}", regionVersionScheduleDto, regionIdentifier);

    ValidationResult validationResult = validateSchedule(regionIdentifier, regionVersionScheduleDto);
    // A valid schedule is saved and reported OK; an invalid one is not saved and is reported as
    // WARNING, not ERROR, with the validator's error text.
    if (validationResult.isValid()) {
      return saveSchedule(
          regionIdentifier, regionVersionScheduleDto, findScheduleById);
    } else {
      return getValidationErrorImportResult(
          regionIdentifier, regionVersionScheduleDto, validationResult);
    }
  }

  private ValidationResult validateSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionSchedule) {
    // A fresh validator is created for every schedule and shares only the service with this
    // facade.
    VersionScheduleValidator validator = new VersionScheduleValidator(regionService);
    return validator.validate(regionIdentifier, regionVersionSchedule);
  }

  private VersionScheduleImportResult saveSchedule(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto,
      boolean findScheduleById) {
    // findScheduleById is passed straight to the service; the result identifies the schedule by
    // its region plus the schedule's version number.
    regionService.saveSchedule(regionVersionScheduleDto, regionIdentifier, findScheduleById);
    log.debug("schedule:{} saved", regionVersionScheduleDto);
    return new VersionScheduleImportResult(
        GeneralImportStatus.OK,
        new RegionVersionIdentifier(regionIdentifier, regionVersionScheduleDto.getNumber()));
  }

  private VersionScheduleImportResult getValidationErrorImportResult(
      RegionIdentifier regionIdentifier,
      RegionVersionScheduleDto regionVersionScheduleDto,
      ValidationResult validationResult) {
    String validationErrorMessage = getValidationErrorMessage(validationResult);
    log.debug("schedule not valid, message:{}", validationErrorMessage);
    return new VersionScheduleImportResult(
        GeneralImportStatus.WARNING,
        new RegionVersionIdentifier(regionIdentifier, regionVersionScheduleDto.getNumber()),
        validationErrorMessage);
  }

  private String getValidationErrorMessage(ValidationResult validationResult) {
    // Only ERROR-type messages are kept, joined with the platform line separator so that several
    // failures appear on separate lines.
    return validationResult.getMessage(ValidationMessageType.ERROR, System.lineSeparator());
  }

  /**
   * Runs the deletions and saves of one list import inside a single Spring transaction; this
   * overload defaults findScheduleById to true.
   */
  @Transactional
  @Override
  public List<VersionScheduleImportResult> importSchedule(
      RegionIdentifier regionIdentifier,
      List<RegionVersionScheduleDto> regionVersionsDto) {
    return importSchedule(regionIdentifier, regionVersionsDto, true);
  }

  @Transactional
  @Override
  public List<VersionScheduleImportResult> importSchedule(
      RegionIdentifier regionIdentifier,
      List<RegionVersionScheduleDto> regionVersionsDto,
      boolean findScheduleById) {
    log.debug("importing schedules:{} for region:{}", regionVersionsDto, regionIdentifier);

    try {
      RegionDto region = getRegion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
      if (region == null) {
        // A missing region yields a one-element list, as do the SKIP and ERROR outcomes below;
        // only an actual import returns one result per incoming entry.
        return Collections.singletonList(getMissingRegionImportResult(regionIdentifier));
      }
      List<RegionVersionScheduleDto> currentRegionSchedules = getSchedule(region);

      // Order and duplicates do not count in the comparison, so a reordered copy of the stored
      // schedule ends as SKIP without any write.
      if (scheduleChanged(regionVersionsDto, currentRegionSchedules)) {
        log.debug("schedule changed, importing");
        // All stored schedules are deleted before any incoming entry is validated. An entry that
        // then fails validation is reported as WARNING and is not saved, so the region keeps only
        // the entries that passed.
        deleteCurrentSchedules(region, currentRegionSchedules);
        return saveSchedules(
            regionIdentifier, regionVersionsDto, findScheduleById);
      }
      return Collections.singletonList(
          new VersionScheduleImportResult(
              GeneralImportStatus.SKIP,
              regionIdentifier,
              Messages.message(
                  "import.schedule.identical",
                  new Object[] {region.getCode(), region.getProfileCode()})));
    } catch (Exception e) {
      // Any exception, including one raised after some deletions, is returned as a single ERROR
      // result and is not rethrown.
      log.error("", e);
      return Collections.singletonList(
          new VersionScheduleImportResult(
              GeneralImportStatus.ERROR, regionIdentifier, e.getMessage()));
    }
  }

  private List<RegionVersionScheduleDto> getSchedule(RegionDto region) {
    return regionService.getRegionSchedule(region.getId());
  }

  /**
   * Both lists are converted to ScheduleDto and compared as sets, so the answer depends on
   * ScheduleDto equality. Examples: incoming [A, B] against stored [B, A] gives equal sets and
   * returns false; [A, A] against [A] also returns false; [A] against [A, C] returns true.
   */
  boolean scheduleChanged(
      List<RegionVersionScheduleDto> regionVersionsDto,
      List<RegionVersionScheduleDto> currentRegionSchedules) {
    return !(new HashSet<>(convertSchedules(regionVersionsDto))
        .equals(new HashSet<>(convertSchedules(currentRegionSchedules))));
  }

  private List<ScheduleDto> convertSchedules(List<RegionVersionScheduleDto> schedules) {
    log.debug(
        "starting conversion RegionVersionScheduleDto list:{} to ScheduleDto list", schedules);

    // Null and empty both map to an empty list, so a null incoming list against an empty stored
    // schedule counts as unchanged.
    if (schedules == null || schedules.isEmpty()) {
      log.debug("RegionVersionScheduleDto list is null or empty");
      return Collections.emptyList();
    }

    List<ScheduleDto> convertedSchedules = new ArrayList<>();
    for (RegionVersionScheduleDto scheduleDto : schedules) {
      convertedSchedules.add(new ScheduleDto(scheduleDto));
    }
    log.debug("conversion ended, convertedSchedules:{}", convertedSchedules);
    return convertedSchedules;
  }

  private void deleteCurrentSchedules(
      RegionDto region, List<RegionVersionScheduleDto> currentRegionSchedules) {
    // Each stored schedule is deleted by its own id within the region's id.
    for (RegionVersionScheduleDto currentRegionSchedule : currentRegionSchedules) {
      log.debug("deleting schedule:{}", currentRegionSchedule);
      regionService.deleteSchedule(currentRegionSchedule.getId(), region.getId());
    }
  }

  private List<VersionScheduleImportResult> saveSchedules(
      RegionIdentifier regionIdentifier,
      List<RegionVersionScheduleDto> regionVersionsDto,
      boolean findScheduleById) {
    // Builds one result per incoming entry, in input order. A null incoming list paired with a
    // non-empty stored schedule throws here after the deletions, and the caller's catch reports it
    // as ERROR.
    List<VersionScheduleImportResult> importResults = new ArrayList<>(regionVersionsDto.size());
    for (RegionVersionScheduleDto scheduleDto : regionVersionsDto) {
      importResults.add(
          validateAndSaveSchedule(regionIdentifier, scheduleDto, findScheduleById));
    }
    return importResults;
  }
}
