package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.util.Set;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.model.ProfileModel;

/**
 * Gives the profiles (with regions and versions) a snapshot export covers.
 */
public interface SnapshotProfileModelService {

    Set<ProfileModel> getSnapshotProfileModel(boolean withContext, ElementConfiguration elementConfiguration);
}
