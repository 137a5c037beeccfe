/*
 * Maps profile and region models to the same directories as the full layout: root/<profile name>
 * and root/<REGIONS>/<region name>. Versions become a directory named after the version directly
 * under the given root, with no versions folder and no file extension.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

public class RelativeProfilePathCreationStrategy implements PathCreationStrategy {
    @Override
    public Path pathFor(Path root, ProfileModel profileModel) throws IOException {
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
        // A version named "v2" gives the directory root/v2, created if missing.
        return Files.createDirectories(root.resolve(regionVersionModel.getDisplayName()));
    }
}
