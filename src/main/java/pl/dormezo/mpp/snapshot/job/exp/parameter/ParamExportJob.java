/*
 * Runs the parameter part of a snapshot export as a job: the constructor hands configuration,
 * temporary root path, security context and stopper to the base job, and export passes the
 * inherited root path, configuration and stopper to the injected parameter export service and
 * returns its path.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class ParamExportJob extends ExportJob {

    private SnapshotExportParamService paramService;

    public ParamExportJob(SnapshotExportParamService paramService, ElementConfiguration elementConfiguration, Path tmpPath,
                          SecurityContext securityContext, JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, securityContext, jobStopper);
        this.paramService = paramService;
    }

    @Override
    public Path export() {
        return paramService.process(tmpPath, elementConfiguration, jobStopper);
    }
}
