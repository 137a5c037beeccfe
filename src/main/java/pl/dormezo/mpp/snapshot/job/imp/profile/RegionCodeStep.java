/*
 * Imports the regions of one profile. Every subdirectory of the given directory becomes a region
 * whose code is the directory name, and plain files are skipped. Each region directory is passed,
 * with a RegionDetailsStep, to the inherited wrapper. An IOException from that call becomes an
 * ERROR result for that region alone, and the loop goes on to the next directory.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;

/**
 * Import step that is responsible for importing regions.
 */
public class RegionCodeStep extends Step implements SnapshotProfileImportChainElement<Collection<RegionImportResult>> {

    private static final Logger log = LoggerFactory.getLogger(RegionCodeStep.class);

    private SnapshotImportProfileService profileService;

    private String profileCode;

    /**
     * The profile code is fixed for the instance, so one step serves a single profile. The file
     * helper goes to Step, and this class then reads it through the inherited field.
     */
    RegionCodeStep(String profileCode, SnapshotImportProfileService profileService, SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.profileCode = profileCode;
    }

    /**
     * Each subdirectory is imported as one region and plain files are ignored. An empty stream
     * gives an empty list.
     */
    @Override
    public Collection<RegionImportResult> execute(DirectoryStream<Path> stream) {
        Collection<RegionImportResult> regionImportResults = new ArrayList<>();
        for (Path path : stream) {
            log.debug("resolving path:{} in profile:{}", path, profileCode);
            if (snapshotFileHelper.isDirectory(path)) {
                regionImportResults.add(importRegion(path));
            }
        }
        return regionImportResults;
    }

    private RegionImportResult importRegion(Path path) {
        log.debug("starting import region from path:{} in profile:{}", path, profileCode);
        RegionImportResult result;
        // The directory name is used as the region code, together with the profile code given to
        // this step.
        String regionCode = snapshotFileHelper.getDirectoryName(path);
        log.debug("extracted region code:{} from path:{}", regionCode, path);
        try {
            RegionIdentifier identifier = new RegionIdentifier(profileCode, regionCode);
            result = wrapper.wrap(path, new RegionDetailsStep(identifier, profileService, snapshotFileHelper));
        } catch (IOException e) {
            log.error("", e);
            // The identifier is built again because the one from the try block is out of scope
            // here. The exception message becomes the result's message.
            result = new RegionImportResult(GeneralImportStatus.ERROR, new RegionIdentifier(profileCode, regionCode), e.getMessage());
        }
        log.debug("import region ended with result:{}", result);
        return result;
    }
}
