/*
 * Import job for the TEST snapshot element. It walks the job directory recursively, gathers every
 * regular file and passes them in one batch to the test service, adding each returned result to a
 * TestJobResult. An exception thrown during the walk or the import is not propagated; its message
 * is stored as the job result's error, and results added before the failure stay in place.
 */
package pl.dormezo.mpp.snapshot.job.imp.test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

public class TestImportJob extends ImportJob {

    private final SnapshotImportTestService testService;

    private final ElementConfiguration configuration;

    public TestImportJob(SnapshotImportTestService testService, ElementConfiguration configuration, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.testService = testService;
        this.configuration = configuration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TEST;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        TestJobResult jobResult = new TestJobResult();
        try {
            importTests(jobResult, configuration);
        } catch (Exception e) {
            log.error("Error importing tests snapshot", e);
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private void importTests(TestJobResult jobResult, final ElementConfiguration configuration) throws IOException {
        // try-with-resources closes the stream from Files.walk, which holds open directory
        // handles. The walk descends into subdirectories, so files at any depth are included.
        try (Stream<Path> paths = Files.walk(rootJobDirectoryPath)) {
            List<Path> files = getFiles(paths);
            testService.importTests(files, configuration).forEach(jobResult::addImportResult);
        }
    }

    private static List<Path> getFiles(Stream<Path> paths) {
        // Only directories and other non-regular entries are dropped. Files of any extension are
        // passed on, and ones that are not .json come back as invalid-name warnings.
        return paths.filter(path -> Files.isRegularFile(path))
                    .toList();
    }
}
