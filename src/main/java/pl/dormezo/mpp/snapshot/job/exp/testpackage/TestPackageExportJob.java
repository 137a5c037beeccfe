/*
 * Export job for the TEST_PACKAGE snapshot element: it forwards the tmpPath and
 * elementConfiguration kept by ExportJob to the test package export service.
 */
package pl.dormezo.mpp.snapshot.job.exp.testpackage;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class TestPackageExportJob extends ExportJob {

  private SnapshotExportTestPackageService testPackageService;

  public TestPackageExportJob(SnapshotExportTestPackageService testPackageService, ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext) {
    super(elementConfiguration, tmpPath, securityContext);
    this.testPackageService = testPackageService;
  }

  @Override
  public Path export() {
    // Returns null when no packages are stored, and the root package directory otherwise.
    return testPackageService.process(tmpPath, elementConfiguration);
  }
}
