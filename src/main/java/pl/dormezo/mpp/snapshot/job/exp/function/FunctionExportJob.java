/*
 * Export job for functions: it hands the temporary path, element configuration and stopper held by
 * ExportJob to SnapshotExportFunctionService and returns the directory that service produces.
 */
package pl.dormezo.mpp.snapshot.job.exp.function;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class FunctionExportJob extends ExportJob {
    private final SnapshotExportFunctionService functionService;

    public FunctionExportJob(SnapshotExportFunctionService functionService,
                             ElementConfiguration elementConfiguration,
                             Path tmpPath,
                             SecurityContext sc,
                             JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, sc, jobStopper);
        this.functionService = functionService;
    }

    /**
     * The shown implementation returns null when there is nothing to export or the job was stopped
     * before writing.
     */
    @Override
    public Path export() {
        return functionService.process(tmpPath, elementConfiguration, jobStopper);
    }
}
