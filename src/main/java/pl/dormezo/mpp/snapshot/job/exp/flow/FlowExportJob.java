/*
 * Plugs the flow snapshot export into the ExportJob contract. The parent keeps the element
 * configuration, temporary directory, security context and stopper, and export hands them to the
 * injected flow service.
 */
package pl.dormezo.mpp.snapshot.job.exp.flow;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class FlowExportJob extends ExportJob {

    private final SnapshotExportFlowService snapshotExportFlowService;


    public FlowExportJob(SnapshotExportFlowService snapshotExportFlowService, ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext sc, JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, sc, jobStopper);
        this.snapshotExportFlowService = snapshotExportFlowService;
    }

    @Override
    public Path export() {
        // Passes on the service result unchanged. In the shown implementation that result is null
        // when no flow matches or the job was already stopped.
        return snapshotExportFlowService.process(tmpPath, elementConfiguration, jobStopper);
    }
}
