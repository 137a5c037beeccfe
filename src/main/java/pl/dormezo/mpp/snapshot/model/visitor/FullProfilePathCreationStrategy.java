/*
 * Maps each level of the profile model to a location under a given root, creating directories as
 * needed. A profile goes to root/<profile name>, a region to root/<REGIONS>/<region name>, and a
 * version to a file "<version name>.ver" inside root/<VERSIONS>. Only the version level yields a
 * file path rather than a directory.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

public class FullProfilePathCreationStrategy implements PathCreationStrategy {
    private static final String VERSION_FILE_TEMPLATE = "%s.ver";

    @Override
    public Path pathFor(Path root, ProfileModel profileModel) throws IOException {
        // Files.createDirectories creates missing parents and succeeds when the directory already
        // exists.
        return Files.createDirectories(root.resolve(profileModel.getDisplayName()));
    }

    @Override
    public Path pathFor(Path root, RegionModel regionModel) throws IOException {
        return Files.createDirectories(root.resolve(SnapshotPath.REGIONS.getPath())
                .resolve(regionModel.getDisplayName())
        );
    }

    @Override
    public Path pathFor(Path root, RegionVersionModel regionVersionModel) throws IOException {
        // A version named "v2" gives the relative file name "v2.ver".
        Path versionFilePath = Paths.get(String.format(VERSION_FILE_TEMPLATE, regionVersionModel.getDisplayName()));
        Path versionPath = Files.createDirectories(root.resolve(SnapshotPath.VERSIONS.getPath()));
        return PathUtils.createFile(versionPath, versionFilePath);
    }
}
