/*
 * Computes a path for each visited profile, region and region version through the strategy,
 * resolving each level under the path of the level above it, and passes that path with its parent
 * models to the callback. The fields carry the current profile and region between calls, so a
 * profile must be visited before its regions, and a region before its versions.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Makes the directory tree of the profiles visited, as the strategy lays it out, and hands each
 * path made to the callback.
 */
public class ProfilePathCreationVisitor implements ProfileVisitor {
    private final Path root;
    private final PathCreationStrategy strategy;
    private final ProfilePathCallbackAdapter callback;
    /**
     * Set by visitProfile and read by later region and version visits, until the next profile
     * replaces them.
     */
    private ProfileModel profile;
    private Path profilePath;
    /**
     * Set by visitRegion, so each version is resolved under the most recently visited region.
     */
    private RegionModel region;
    private Path regionPath;

    public ProfilePathCreationVisitor(Path root, PathCreationStrategy strategy, ProfilePathCallbackAdapter callback) {
        this.root = root;
        this.strategy = strategy;
        this.callback = callback;
    }

    @Override
    public void visitProfile(ProfileModel profile) throws IOException {
        this.profile = profile;
        this.profilePath = strategy.pathFor(root, profile);
        callback.onProfile(profilePath, profile);
    }

    @Override
    public void visitRegion(RegionModel region) throws IOException {
        this.region = region;
        this.regionPath = strategy.pathFor(profilePath, region);
        callback.onRegion(regionPath, profile, region);
    }

    @Override
    public void visitRegionVersion(RegionVersionModel regionVersion) throws IOException {
        // A version's path is not stored, since nothing is resolved beneath it.
        callback.onVersion(strategy.pathFor(regionPath, regionVersion), profile, region, regionVersion);
    }
}
