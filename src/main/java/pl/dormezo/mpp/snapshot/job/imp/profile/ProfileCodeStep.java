/*
 * Walks the entries of a snapshot directory, treating each subdirectory's name as a profile code
 * and importing each one through a ProfileDetailsStep run by the inherited wrapper. Entries that
 * are not directories are ignored. Results are gathered into one ProfileJobResult in the order the
 * stream yields them. An IOException while importing one profile becomes an ERROR result for that
 * profile, and the loop continues with the rest.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;

public class ProfileCodeStep extends Step implements SnapshotProfileImportChainElement<ProfileJobResult> {
    private static final Logger log = LoggerFactory.getLogger(ProfileCodeStep.class);
    private final SnapshotImportProfileService profileService;
    private final ElementConfiguration configuration;

    ProfileCodeStep(SnapshotImportProfileService profileService, ElementConfiguration configuration,
                    SnapshotFileHelper snapshotFileHelper) {
        super(snapshotFileHelper);
        this.profileService = profileService;
        this.configuration = configuration;
    }

    @Override
    public ProfileJobResult execute(DirectoryStream<Path> stream) {
        ProfileJobResult result = new ProfileJobResult();
        // A DirectoryStream can be iterated only once, so this single pass must do all the work.
        for (Path path : stream) {
            log.debug("resolving path:{}", path);
            if (snapshotFileHelper.isDirectory(path)) {
                String profileCode = getProfileCode(path);
                // The directory name is the only source of the profile code, so renaming a profile
                // directory changes which profile is imported.
                result.addImportResult(importProfile(path, profileCode));
            }
        }
        return result;
    }

    private String getProfileCode(Path profilePath) {
        return snapshotFileHelper.getDirectoryName(profilePath);
    }

    private ProfileImportResult importProfile(Path profilePath, String profileCode) {
        log.debug("importing profile:{}", profileCode);
        ProfileImportResult result;
        try {
            // A new ProfileDetailsStep is built for each profile because it keeps that profile's
            // code as state.
            result = wrapper.wrap(profilePath, new ProfileDetailsStep(profileCode, profileService, configuration,
                    snapshotFileHelper));
        } catch (IOException e) {
            log.error("", e);
            // The failure stays confined to this profile's result instead of stopping the other
            // profiles.
            result = new ProfileImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
        log.debug("profile:{} import ended with result:{}", profileCode, result);
        return result;
    }
}
