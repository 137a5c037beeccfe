/*
 * Contract for exporting parameters under a root directory while honoring a job stopper, returning
 * the snapshot's path.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.nio.file.Path;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotExportParamService {

    /**
     * @return path to generated snapshot
     */
    Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper);
}
