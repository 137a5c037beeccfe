/*
 * Contract for exporting test case packages for a snapshot into a directory under the given path.
 */
package pl.dormezo.mpp.snapshot.job.exp.testpackage;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotExportTestPackageService {
  Path process(Path tmpPath, ElementConfiguration elementConfiguration);
}
