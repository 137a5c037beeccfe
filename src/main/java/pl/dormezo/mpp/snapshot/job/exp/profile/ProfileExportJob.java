/*
 * Runs the profile part of a snapshot export: it sets the profile service's context flag from the
 * export configuration, then has that service write the profiles under the temporary path and
 * returns the directory it reports.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContextExportConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class ProfileExportJob extends ExportJob {
    private final SnapshotExportProfileService profileService;

    public ProfileExportJob(SnapshotExportProfileService profileService, ElementConfiguration elementConfiguration, Path tmpPath,
                            SecurityContext securityContext) {
        super(elementConfiguration, tmpPath, securityContext);
        this.profileService = profileService;
    }

    @Override
    public Path export() {
        // This must come before process, because the service keeps the flag as state that process
        // reads. When no context configuration item is present, the flag is false and context is
        // left out.
        profileService.withContext(elementConfiguration.getConfigurationItem(ContextExportConfiguration.class)
                .map(ContextExportConfiguration::isIncludeContext)
                .orElse(false));
        return profileService.process(tmpPath, elementConfiguration);
    }
}
