package pl.dormezo.mpp.snapshot.job.imp.testpackage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Imports test packages in destination system
 */
public interface SnapshotImportTestPackageService {

    /**
     * Returns one result per package read, broken, skipped or deleted, in the order they were
     * produced.
     */
    List<TestPackageImportResult> importTestPackages(List<Path> testPackageDirectories, ElementConfiguration elementConfiguration) throws IOException;
}
