/*
 * Contract for exporting functions under a root path and returning the directory written,
 * honouring the given job stopper.
 */
package pl.dormezo.mpp.snapshot.job.exp.function;

import java.nio.file.Path;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotExportFunctionService {
    Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper);
}
