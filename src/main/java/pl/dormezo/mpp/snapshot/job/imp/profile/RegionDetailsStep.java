/*
 * Imports one region of a profile from its snapshot directory. execute scans the directory entries
 * once to find the schedule CSV, the versions directory and the region info file, then
 * proceedWithRegionImport runs the steps in order: it sets the description, imports the region,
 * imports the versions through a nested VersionDetailsStep, and imports the schedule. Each step
 * runs only if the earlier steps produced a usable state. Failures are mostly turned into ERROR or
 * WARNING results rather than thrown, and a newly created region that ends up with no usable
 * version is deleted again.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import io.oblevik.runtime.helper.snapshot.CsvUtils;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.snapshot.model.RegionModel;

/**
 * Import step that is responsible for importing details of Region.
 */
public class RegionDetailsStep extends Step implements SnapshotProfileImportChainElement<RegionImportResult> {

    private static final Logger log = LoggerFactory.getLogger(RegionDetailsStep.class);

    private static final String SCHEDULE_FILE_PREFIX = "schedule_";


    private final RegionIdentifier regionIdentifier;
    private final SnapshotImportProfileService profileService;

    /**
     * Not final so the package-private setCsvUtils can swap the parser that reads the schedule
     * CSV.
     */
    private CsvUtils csvUtils;

    /**
     * Reads the region info file as TOML into a RegionModel; it is used only to pick up the
     * description.
     */
    private final SnapshotModelConverter<RegionModel> converter;

    RegionDetailsStep(RegionIdentifier regionIdentifier, SnapshotImportProfileService profileService, SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.regionIdentifier = regionIdentifier;
        this.csvUtils = new CsvUtils();
        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), RegionModel.class);
    }

    @Override
    @Transactional
    public RegionImportResult execute(DirectoryStream<Path> stream) {
        Path schedulePath = null;
        Path regionVersionsPath = null;
        Path regionInfoPath = null;
        // The stream is read once, and the three tests are independent ifs, so one entry could
        // match more than one of them. If several entries pass the same test, the last one
        // iterated wins, and a kind that is never found stays null.
        for (Path path : stream) {
            log.debug("resolving path:{}", path);
            if (isScheduleFile(path)) {
                schedulePath = path;
            }
            if (isVersionDirectory(path)) {
                regionVersionsPath = path;
            }
            if (isRegionInfoFile(path)) {
                regionInfoPath = path;
            }
        }
        return proceedWithRegionImport(schedulePath, regionVersionsPath, regionInfoPath);

    }

    private RegionImportResult proceedWithRegionImport(Path schedulePath, Path regionVersionsPath, Path regionInfoPath) {
        try {
            // The description must be set on regionIdentifier before importRegion receives that
            // same identifier. An IOException stops the whole region with ERROR before anything is
            // imported.
            setRegionDescription(regionInfoPath, regionIdentifier);
        } catch (IOException e) {
            log.error("Region description import problem.", e);
            return new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
        RegionImportResult regionImportResult = importRegion(regionIdentifier);
        // An ERROR or any other status from importRegion is returned as is, without versions or
        // schedule.
        if (shouldProceedWithVersionAndScheduleImport(regionImportResult)) {
            // Only a region that already existed gets this WARNING. A new region with no versions
            // directory goes on, gets an empty version list, and is deleted below.
            if (regionExistedAlreadyInTheSystem(regionImportResult) && regionVersionsPath == null) {
                return new RegionImportResult(GeneralImportStatus.WARNING, regionIdentifier,
                        Messages.message("snapshot.import.profile.region.missingVersionDirectory",
                                new Object[]{SnapshotPath.VERSIONS.getPath(), regionIdentifier.getRegionCode()}));
            }
            Collection<RegionVersionImportResult> regionVersionImportResults = importVersions(regionVersionsPath, regionImportResult);
            // Example: a newly created region whose two versions both come back as
            // error-or-warning is deleted and reported as ERROR; the same outcome for an existing
            // region is only a WARNING and the region is kept.
            if (wasNoVersionCreated(regionVersionImportResults)) {
                if (regionExistedAlreadyInTheSystem(regionImportResult)) {
                    return new RegionImportResult(GeneralImportStatus.WARNING, regionIdentifier,
                            Messages.message("snapshot.import.profile.region.existed.noVersionsCreated",
                                    new Object[]{regionIdentifier.getRegionCode()}));
                } else {
                    profileService.deleteRegionByCodeAndProfileCode(regionIdentifier);
                    return new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier,
                            Messages.message("snapshot.import.profile.region.noVersionsCreated",
                                    new Object[]{regionIdentifier.getRegionCode()}));

                }
            }
            // This must come before importSchedule, because importSchedule reads these version
            // results back from regionImportResult to decide whether to run.
            regionImportResult.addRegionVersionImportResults(regionVersionImportResults);
            regionImportResult.addVersionScheduleImportResults(importSchedule(schedulePath, regionImportResult));
        }
        return regionImportResult;
    }

    private void setRegionDescription(Path regionInfoPath, RegionIdentifier regionIdentifier) throws IOException {
        if (regionInfoPath == null) {
            return;
        }
        // The TOML file is parsed only when the helper finds a line mentioning description, so an
        // info file without one leaves the identifier unchanged.
        boolean hasDescriptionPart = snapshotFileHelper.containsLineWithElement(regionInfoPath, "description");
        if (hasDescriptionPart) {
            RegionModel model = converter.createModel(regionInfoPath);
            regionIdentifier.shouldOverrideDescription(model.getDescription());
        }
    }

    /**
     * A SKIP status from the region import is taken to mean the region was already present.
     */
    private boolean regionExistedAlreadyInTheSystem(RegionImportResult regionImportResult) {
        return regionImportResult.getImportStatus() == GeneralImportStatus.SKIP;
    }

    private boolean wasNoVersionCreated(Collection<RegionVersionImportResult> regionVersionImportResults) {
        // An empty list also counts as no version created. Example: results [OK, WARNING] give
        // false here, because not all of them are error-or-warning.
        return CollectionUtils.isEmpty(regionVersionImportResults) || regionVersionImportResults.stream().allMatch(RegionVersionImportResult::isErrorOrWarning);
    }

    private boolean shouldProceedWithVersionAndScheduleImport(RegionImportResult regionImportResult) {
        return regionImportResult.getImportStatus() == GeneralImportStatus.OK ||
                regionImportResult.getImportStatus() == GeneralImportStatus.SKIP;
    }

    private RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        log.debug("starting region import, region identifier:{}", regionIdentifier);
        RegionImportResult result;
        try {
            result = profileService.importRegion(regionIdentifier);
        } catch (Exception e) {
            // Any exception from the service becomes an ERROR result, so proceedWithRegionImport
            // stops after this step.
            log.error("", e);
            result = new RegionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
        log.debug("Region:{} import ended with result:{}", regionIdentifier, result);
        return result;
    }

    private Collection<RegionVersionImportResult> importVersions(Path regionVersionsPath, RegionImportResult regionImportResult) {
        log.debug("starting import versions from path:{}", regionVersionsPath);
        Collection<RegionVersionImportResult> results;
        // regionExists is always true here when called from proceedWithRegionImport, since only OK
        // or SKIP get this far.
        if (regionVersionsPath != null && regionExists(regionImportResult)) {
            results = importRegionVersions(this.regionIdentifier, regionVersionsPath);
        } else {
            results = Collections.emptyList();
        }
        log.debug("import versions for:{} ended with results:{}", regionIdentifier, regionImportResult.getRegionVersionImportResults());
        return results;
    }

    private Collection<RegionVersionImportResult> importRegionVersions(RegionIdentifier regionIdentifier, Path regionVersionsPath) {
        log.debug("Starting versions import for Region:{}", regionIdentifier);
        try {
            // The versions directory goes through the wrapper with a VersionDetailsStep for this
            // region. Only IOException is caught below; any other exception leaves this method.
            Collection<RegionVersionImportResult> results = wrapper.wrap(regionVersionsPath, new VersionDetailsStep(regionIdentifier, profileService, snapshotFileHelper));
            log.debug("Versions import in region:{} ended with results:{}", regionIdentifier.getRegionCode(), results);
            return results;
        } catch (IOException e) {
            log.error("", e);
            // A single ERROR entry means wasNoVersionCreated cannot see an empty list for this
            // failure.
            return Collections.singletonList(new RegionVersionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage()));
        }
    }

    private List<VersionScheduleImportResult> importSchedule(Path schedulePath, RegionImportResult regionImportResult) {
        log.debug("starting import versions schedule from path:{}", schedulePath);
        List<VersionScheduleImportResult> results;
        Collection<RegionVersionImportResult> versionImportResults = regionImportResult.getRegionVersionImportResults();
        // Stricter than wasNoVersionCreated: every version must be OK or SKIP. Example: versions
        // [OK, WARNING] let the region through but skip the schedule, leaving an empty schedule
        // list.
        if (schedulePath != null && regionExists(regionImportResult) && versionImportEndedSuccessfully(versionImportResults)) {
            results = importVersionSchedule(regionIdentifier, schedulePath);
        } else {
            results = Collections.emptyList();
        }
        log.debug("import versions schedule for region:{} ended with results:{}", regionIdentifier, results);
        return results;
    }

    private List<VersionScheduleImportResult> importVersionSchedule(RegionIdentifier regionIdentifier, Path path) {
        try {
            // parseSchedule can throw UncheckedIOException; the catch below turns it, like any
            // failure of updateSystemVersionForRegion, into a single ERROR result.
            List<VersionScheduleImportResult> results = profileService.importSchedule(regionIdentifier, parseSchedule(path), false);
            log.debug("Schedule import ended with results:{}", results);
            // If the schedule is unchanged, the system version is not updated and the service's
            // result is replaced by one SKIP result with the identical-schedule message.
            if (isScheduleNotChanged(results)) {
                log.debug("schedule is not changed:{}", results);
                return Collections.singletonList(new VersionScheduleImportResult(GeneralImportStatus.SKIP, regionIdentifier,
                        Messages.message("import.schedule.identical",
                                new Object[]{regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode()})));
            } else {
                log.debug("update active version for region:{}", regionIdentifier);
                profileService.updateSystemVersionForRegion(regionIdentifier);
            }
            return results;
        } catch (Exception e) {
            log.error("", e);
            return Collections.singletonList(new VersionScheduleImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage()));
        }
    }

    private boolean isScheduleNotChanged(List<VersionScheduleImportResult> results) {
        // True only when the service returned exactly one result and it is SKIP; two SKIP results
        // count as changed.
        return results.size() == 1 && GeneralImportStatus.SKIP == results.get(0).getImportStatus();
    }

    private List<RegionScheduleModel> parseSchedule(Path schedulePath) {
        try {
            List<RegionScheduleModel> regionScheduleModels = csvUtils.parse(schedulePath, RegionScheduleModel.class);
            log.debug("Schedule parsed successfully:{}", regionScheduleModels);
            // The parsed rows are reversed in place, so the last CSV row comes first in the list
            // given to importSchedule.
            Collections.reverse(regionScheduleModels);
            return regionScheduleModels;
        } catch (IOException e) {
            log.error("Parse schedule failed", e);
            // Wrapped unchecked so it can pass through the service call inside
            // importVersionSchedule, whose catch handles it.
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    private boolean isScheduleFile(Path path) {
        return snapshotFileHelper.isFile(path, SCHEDULE_FILE_PREFIX, ".csv");
    }

    private boolean isVersionDirectory(Path path) {
        return snapshotFileHelper.isDirectory(path, SnapshotPath.VERSIONS.getPath());
    }

    private boolean isRegionInfoFile(Path path) {
        // The info file is matched by the region code plus info, so it depends on
        // regionIdentifier's code.
        return snapshotFileHelper.isFile(path, regionIdentifier.getRegionCode(), "info");
    }

    private boolean regionExists(RegionImportResult regionImportResult) {
        return isRegionCreated(regionImportResult) || isRegionImportSkipped(regionImportResult);
    }

    private boolean isRegionImportSkipped(RegionImportResult regionImportResult) {
        return GeneralImportStatus.SKIP == regionImportResult.getImportStatus();
    }

    private boolean isRegionCreated(RegionImportResult result) {
        return result.getImportStatus().equals(GeneralImportStatus.OK);
    }

    private boolean versionImportEndedSuccessfully(Collection<RegionVersionImportResult> regionVersionImportResults) {
        // A null or empty version list returns false, so a region with no version results never
        // gets a schedule import.
        if (regionVersionImportResults == null || regionVersionImportResults.isEmpty()) {
            return false;
        } else {
            for (RegionVersionImportResult result : regionVersionImportResults) {
                if (result.getImportStatus() != GeneralImportStatus.OK && result.getImportStatus() != GeneralImportStatus.SKIP) {
                    return false;
                }
            }
        }
        return true;
    }

    void setCsvUtils(CsvUtils csvUtils) {
        this.csvUtils = csvUtils;
    }
}
