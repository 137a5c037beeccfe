/*
 * Imports every version of one region from a directory listing. Each ".ver" file yields a version
 * name from its file name and, when present, a description parsed from its TOML content. Each
 * version is imported as inactive through SnapshotImportProfileService. After all files are
 * processed, the region's active version is set, but only if at least one result is OK. A failure
 * in one file becomes an ERROR result for that file and does not stop the others.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

class VersionDetailsStep extends Step implements SnapshotProfileImportChainElement<Collection<RegionVersionImportResult>> {

    private static final Logger log = LoggerFactory.getLogger(VersionDetailsStep.class);

    private final RegionIdentifier regionIdentifier;
    private final SnapshotImportProfileService profileService;
    private final SnapshotModelConverter<RegionVersionModel> converter;

    VersionDetailsStep(RegionIdentifier regionIdentifier, SnapshotImportProfileService profileService, SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.regionIdentifier = regionIdentifier;
        this.profileService = profileService;
        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), RegionVersionModel.class);
    }

    @Override
    public Collection<RegionVersionImportResult> execute(DirectoryStream<Path> stream) {
        // Results keep the directory iteration order, which Files.newDirectoryStream does not
        // define.
        List<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>(tryImportVersions(stream));
        // setActiveVersionForRegion runs once per execute, after all imports. With no ".ver"
        // files, or with every import failing, it is not called.
        if (wasAnyVersionImported(regionVersionImportResults)) {
            profileService.setActiveVersionForRegion(regionIdentifier);
        }
        return regionVersionImportResults;
    }

    private boolean wasAnyVersionImported(List<RegionVersionImportResult> regionVersionImportResults) {
        return regionVersionImportResults.stream().anyMatch(RegionVersionImportResult::isOk);
    }

    private List<RegionVersionImportResult> tryImportVersions(DirectoryStream<Path> stream) {
        List<RegionVersionImportResult> regionVersionImportResults = new ArrayList<>();
        for (Path path : stream) {
            log.debug("resolving path:{}", path);
            // Entries that are not ".ver" files are skipped silently and add no result, so the
            // result count equals the number of version files.
            if (isRegionVersionFile(path)) {
                RegionVersionImportResult result = importRegionVersion(path);
                regionVersionImportResults.add(result);
            }
        }
        return regionVersionImportResults;
    }

    private boolean isRegionVersionFile(Path versionPath) {
        return snapshotFileHelper.isFile(versionPath, ".ver");
    }

    private RegionVersionImportResult importRegionVersion(Path path) {
        log.debug("starting import version form path:{}", path);
        RegionVersionImportResult result;

        // Any exception, whether from deriving the version name, reading the description or the
        // import call, is turned into an ERROR result for this region with the exception message.
        try {
            RegionVersionIdentifier identifier = new RegionVersionIdentifier(regionIdentifier, getVersionFromFileName(path));
            setVersionDescription(path, identifier);
            // Versions are always imported as inactive here; activation is left to the single
            // setActiveVersionForRegion call in execute.
            result = profileService.importRegionVersion(identifier, false);
        } catch (Exception e) {
            log.error("", e);
            result = new RegionVersionImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }

        log.debug("Region:{} version import ended with result:{}", regionIdentifier, result);

        return result;
    }

    private void setVersionDescription(Path regionInfoPath, RegionVersionIdentifier versionIdentifier) throws IOException {
        if (regionInfoPath == null) {
            return;
        }
        // The TOML file is parsed only when some line contains "description"; otherwise the
        // identifier is left as constructed and no parse error can occur.
        boolean hasDescriptionPart = snapshotFileHelper.containsLineWithElement(regionInfoPath, "description");
        if (hasDescriptionPart) {
            RegionVersionModel model = converter.createModel(regionInfoPath);
            // The description is applied to the identifier before importRegionVersion receives it,
            // so the import sees the parsed description.
            versionIdentifier.shouldOverrideDescription(model.getDescription());
        }
    }

    private String getVersionFromFileName(Path path) {
        // The version name comes from the file name through the helper, using the same ".ver"
        // suffix that isRegionVersionFile checks.
        return snapshotFileHelper.getFileName(path, ".ver");
    }
}
