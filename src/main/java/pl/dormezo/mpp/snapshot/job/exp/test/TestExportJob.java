/*
 * Export job for the TEST snapshot element: it hands the tmpPath and elementConfiguration kept by
 * ExportJob to the test export service and returns its result.
 */
package pl.dormezo.mpp.snapshot.job.exp.test;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class TestExportJob extends ExportJob {
  private SnapshotExportTestService testService;

  public TestExportJob(SnapshotExportTestService testService, ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext) {
    super(elementConfiguration, tmpPath, securityContext);
    this.testService = testService;
  }

  @Override
  public Path export() {
    // Returns null when the repository holds no test cases, so callers must handle a missing
    // directory.
    return testService.process(tmpPath, elementConfiguration);
  }
}
