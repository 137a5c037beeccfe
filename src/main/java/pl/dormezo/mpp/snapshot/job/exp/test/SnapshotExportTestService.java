/*
 * Contract for exporting test cases for a snapshot into a directory under the given path.
 */
package pl.dormezo.mpp.snapshot.job.exp.test;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotExportTestService {
  Path process(Path tmpPath, ElementConfiguration elementConfiguration);
}
