package pl.dormezo.mpp.snapshot.job.imp.testpackage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

/**
 * Reads test packages from filesystem and imports them in system.
 */
public class TestPackageImportJob extends ImportJob {

    /**
     * Service that does the parsing, saving and deleting for the listed directories.
     */
    private final SnapshotImportTestPackageService testPackageService;
    private final ElementConfiguration configuration;

    public TestPackageImportJob(SnapshotImportTestPackageService testPackageService, ElementConfiguration configuration,
                                Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.testPackageService = testPackageService;
        this.configuration = configuration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TEST_PACKAGE;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        TestPackageJobResult jobResult = new TestPackageJobResult();
        try {
            importTestPackages(jobResult, configuration);
        } catch (Exception e) {
            log.error("Error importing test packages snapshot", e);
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private void importTestPackages(TestPackageJobResult jobResult, ElementConfiguration elementConfiguration) throws IOException {
        List<Path> testPackageDirectories = new ArrayList<>();
        // Only direct children of the root are taken, and each child becomes one package.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootJobDirectoryPath)) {
            for (Path path : stream) {
                testPackageDirectories.add(path);
            }
        } catch (NotDirectoryException e) {
            log.debug("Skipping path: {}", rootJobDirectoryPath);
        }
        testPackageService.importTestPackages(testPackageDirectories, elementConfiguration).forEach(jobResult::addImportResult);
    }
}
