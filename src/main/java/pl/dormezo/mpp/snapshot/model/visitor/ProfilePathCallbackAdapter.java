package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Called with the path made for each profile, region and region version; does nothing unless
 * overridden.
 */
public abstract class ProfilePathCallbackAdapter {

    public void onProfile(Path path, ProfileModel profile) throws IOException {
    }

    public void onRegion(Path path, ProfileModel profile, RegionModel region) throws IOException {
    }

    public void onVersion(Path path, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
    }
}
