package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.nio.file.Path;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Single-method interface, so an implementation can be given as a lambda.
 */
@FunctionalInterface
public interface SnapshotExportDomainService {
    /**
     * Process domain export.
     *
     * @param rootPath             root path
     * @param jobStopper           stopper
     * @return path
     */
    Path process(Path rootPath, ElementConfiguration elementConfiguration, String currentProfileCode, JobStopper jobStopper);
}
