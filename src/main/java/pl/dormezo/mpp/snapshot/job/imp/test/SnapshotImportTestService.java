/*
 * Contract for importing a batch of test case files from a snapshot, with an element configuration
 * that can enable deletions.
 */
package pl.dormezo.mpp.snapshot.job.imp.test;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

public interface SnapshotImportTestService {

    List<TestImportResult> importTests(List<Path> testCaseFiles, ElementConfiguration configuration) throws IOException;
}
