package pl.dormezo.mpp.snapshot.model.visitor;

import java.io.IOException;

import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * Walks a profile, then each of its regions, each region followed by its versions.
 */
public interface ProfileVisitor {

    void visitProfile(ProfileModel profile) throws IOException;

    void visitRegion(RegionModel region) throws IOException;

    void visitRegionVersion(RegionVersionModel regionVersion) throws IOException;
}
