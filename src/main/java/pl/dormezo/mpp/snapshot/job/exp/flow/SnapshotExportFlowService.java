package pl.dormezo.mpp.snapshot.job.exp.flow;

import java.nio.file.Path;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Has a single abstract method, so a lambda can be passed wherever this service is expected.
 */
@FunctionalInterface
public interface SnapshotExportFlowService {

    /**
     * Create snapshot of flow files using the provided {@link ElementConfiguration},
     * under the root directory defined as {@link Path}.
     */
    Path process(Path snapshotRootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper);
}
