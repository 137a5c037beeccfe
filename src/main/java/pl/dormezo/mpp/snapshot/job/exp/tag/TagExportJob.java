/*
 * Tag export job that hands the job's temporary directory to the tag export service and returns
 * the path that service produces.
 */
package pl.dormezo.mpp.snapshot.job.exp.tag;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class TagExportJob extends ExportJob {
    private final SnapshotExportTagService tagService;

    public TagExportJob(SnapshotExportTagService tagService, ElementConfiguration elementConfiguration, Path tmpPath,
                        SecurityContext securityContext) {
        super(elementConfiguration, tmpPath, securityContext);
        this.tagService = tagService;
    }

    @Override
    public Path export() {
        // Whatever the service returns, including null, is passed to the caller unchanged.
        return tagService.process(tmpPath);
    }
}
