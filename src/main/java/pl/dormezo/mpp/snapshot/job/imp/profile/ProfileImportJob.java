/*
 * Imports profiles from a snapshot directory. importElements builds an element configuration with
 * overriding allowed, then hands the job's root directory and a ProfileCodeStep to a
 * StepExecutionWrapper, which produces a ProfileJobResult. Any exception from that run becomes an
 * ERROR result carrying the exception message. When every profile and its context were skipped,
 * the result is rebuilt before it is returned.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanOverrideImportConfigurationItem;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;

/**
 * Implementation of import job that is responsible for importing profiles from snapshot directory.
 */
public class ProfileImportJob extends ImportJob {

    private SnapshotImportProfileService profileService;
    private StepExecutionWrapper wrapper;

    public ProfileImportJob(SnapshotImportProfileService profileService,
                            Path rootJobDirectoryPath,
                            SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.profileService = profileService;
        // Default wrapper; setWrapper replaces it and must be called before importElements for the
        // replacement to be used.
        this.wrapper = new StepExecutionWrapper();
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.PROFILE;
    }

    @Override
    public ProfileJobResult importElements() {
        ElementConfiguration configuration = new ElementConfiguration();
        // The item created with true is the only configuration item the profile step receives.
        configuration.addSingleConfigurationItem(new CanOverrideImportConfigurationItem(true));
        ProfileJobResult result;
        try {
            result = wrapper.wrap(rootJobDirectoryPath, new ProfileCodeStep(profileService, configuration, new FileSystemSnapshotHelper()));
        } catch (Exception e) {
            log.error("profiles import failed:", e);
            result = new ProfileJobResult(this.getJobName(), GeneralImportStatus.ERROR, e.getMessage());
        }
        // Example: two profiles that are both SKIP with SKIP contexts give true, and the result is
        // rebuilt from the original with a null second argument; if either context is OK, the
        // original result is kept.
        if (wasAllImportsSkippedDuringImport(result)) {
            result = new ProfileJobResult(result, null);
        }
        log.debug("import ended with result:{}", result);
        return result;
    }

    /**
     * True only for a non-empty result list in which every profile is SKIP and so is its context;
     * a null or empty list gives false.
     */
    private boolean wasAllImportsSkippedDuringImport(ProfileJobResult result) {
        Collection<ProfileImportResult> results = result.getResults();
        return CollectionUtils.isNotEmpty(results)
                && results.stream()
                .allMatch(r ->
                        r.getImportStatus() == GeneralImportStatus.SKIP && wasContextImportSkippedInProfile(r.getContextImportResult())
                );
    }

    private boolean wasContextImportSkippedInProfile(ContextImportResult contextImportResult) {
        // A missing context result counts as not skipped, so a single profile without one keeps
        // the original job result.
        if (Objects.isNull(contextImportResult)) {
            return false;
        } else {
            return contextImportResult.getImportStatus() == GeneralImportStatus.SKIP;
        }
    }

    public void setWrapper(StepExecutionWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
