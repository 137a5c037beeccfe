/*
 * Exports the selected profiles into a profile directory under the given root, returning that
 * directory, or null when no profile is selected. Profile models come from
 * SnapshotProfileModelService according to the element configuration and the stored context flag.
 * Each region in those models is given its schedules from RegionService before any profile is
 * visited. A ProfilePathCreationVisitor then walks each profile with the full path strategy and
 * callback. Any IOException is logged and rethrown as ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;

import javax.transaction.Transactional;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModelFactory;
import pl.dormezo.mpp.snapshot.model.visitor.FullProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.FullProfilePathCreationStrategy;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

@Service
@RequiredArgsConstructor
public class SnapshotExportProfileServiceImpl implements SnapshotExportProfileService {
    private static final Logger log = LoggerFactory.getLogger(SnapshotExportProfileServiceImpl.class);

    private final SnapshotProfileModelService snapshotModelService;
    private final RegionService regionService;

    /**
     * Instance state that withContext sets and process reads, so it must be set before process and
     * it stays in force for later calls on this service.
     */
    private boolean withContext;

    @Override
    public void withContext(boolean context) {
        this.withContext = context;
    }

    @Override
    @Transactional
    public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(withContext, elementConfiguration);
        if (CollectionUtils.isEmpty(profiles)) {
            // Null, not an empty path, tells the caller nothing was exported, and no directory is
            // created.
            return null;
        }

        // Schedules are attached to the shared RegionModel objects before the visitor runs, so the
        // profiles carry them when walked.
        populateRegionSchedule(getRegions(profiles));

        try {
            // This is the directory that process returns, and the per-profile paths are built
            // under it.
            Path profilesPath = PathUtils.createPath(rootPath, SnapshotElement.PROFILE.getRootDirectory());
            ProfileVisitor visitor = new ProfilePathCreationVisitor(
                    profilesPath,
                    new FullProfilePathCreationStrategy(),
                    new FullProfilePathCallback()
            );
            for (ProfileModel profile : profiles) {
                profile.accept(visitor);
            }
            return profilesPath;
        } catch (IOException e) {
            log.error("Error exporting profile snapshot", e);
            // The checked IOException is wrapped so that callers of process see only the unchecked
            // export exception.
            throw new ExportSnapshotException("Error exporting profile snapshot", e);
        }
    }

    /**
     * Flattens the regions of every profile into one list, and a region listed under two profiles
     * appears twice.
     */
    private List<RegionModel> getRegions(Collection<ProfileModel> profiles) {
        return profiles.stream()
                .flatMap(x -> x.getRegions().stream())
                .collect(Collectors.toList());
    }

    private void populateRegionSchedule(List<RegionModel> regions) {
        // This makes one RegionService lookup per region id and converts each schedule DTO through
        // the factory.
        regions.forEach(region -> region.addSchedules(createSchedule(regionService.getRegionSchedule(region.getId()))));
    }

    private List<RegionScheduleModel> createSchedule(List<RegionVersionScheduleDto> scheduleDtos) {
        return scheduleDtos.stream().map(RegionScheduleModelFactory::create).collect(Collectors.toList());
    }
}
