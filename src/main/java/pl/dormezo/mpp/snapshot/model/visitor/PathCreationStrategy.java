package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Makes (and gives) the snapshot path of a profile, a region or a region version below the path of
 * its parent.
 */
public interface PathCreationStrategy {

    Path pathFor(Path root, ProfileModel profileModel) throws IOException;

    Path pathFor(Path root, RegionModel regionModel) throws IOException;

    Path pathFor(Path root, RegionVersionModel regionVersionModel) throws IOException;
}
