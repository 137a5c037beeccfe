/*
 * Exports stored test case packages whose names pass the configured start-with-code filter. It
 * creates a TEST_PACKAGE root directory, a subdirectory per package named after the package, and
 * one JSON file per test case inside it. process loads all packages through TestRepository inside
 * a transaction, filters them by package name, and only then touches the file system. The static
 * helpers keep no state, so the injected repository is the only shared state.
 */
package pl.dormezo.mpp.snapshot.job.exp.testpackage;

import pl.dormezo.mpp.snapshot.PathUtils;

import javax.transaction.Transactional;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;

@Service
public class SnapshotExportTestPackageServiceImpl implements SnapshotExportTestPackageService {
  private static final Logger log = LoggerFactory.getLogger(SnapshotExportTestPackageServiceImpl.class);
  private static final String TEST_FILE_FORMAT = "%s.json";
  private final TestRepository testRepository;

  @Autowired
  public SnapshotExportTestPackageServiceImpl(TestRepository testRepository) {
    this.testRepository = testRepository;
  }

  private static Predicate<TestCasePackage> createStartWithCodeFilter(ElementConfiguration elementConfiguration) {
    Set<String> startWithCodeFilterValues = FilterUtils.getStartWithCodeFilterValues(elementConfiguration);
    Predicate<TestCasePackage> startWithCodePredicate = createStartWithNamePredicate(startWithCodeFilterValues);
    return startWithCodePredicate;
  }

  private static Predicate<TestCasePackage> createStartWithNamePredicate(Set<String> filter) {
    // The filter applies to package names only. An empty set keeps every package; otherwise a name
    // must start with any value. For example, {"PK"} keeps "PK-main" and drops "other", and a null
    // name is dropped.
    return testCasePackage -> filter.isEmpty() || filter.stream().anyMatch(f -> StringUtils.startsWith(testCasePackage.getName(), f));
  }

  private static List<TestCasePackage> filterTestCasePackages(List<TestCasePackage> testCasePackages, Predicate<TestCasePackage> startWithCodeFilter) {
    return testCasePackages.stream()
                           .filter(startWithCodeFilter)
                           .toList();
  }

  private static Path createRootTestCasePackagesPath(Path rootPath) throws IOException {
    return PathUtils.createPath(rootPath, SnapshotElement.TEST_PACKAGE.getRootDirectory());
  }

  private static Path createTestCasePackagePath(TestCasePackage testCasePackage, Path rootTestCasePackagesPath)
      throws IOException {
    // One directory per package, so the test case files of different packages never collide even
    // when their names match.
    return PathUtils.createPath(rootTestCasePackagesPath, testCasePackage.getName());
  }

  private static void writeTestCaseToFile(TestCaseBundle testCase, Path testCasePath) throws IOException {
    // A test case "login" in package "PK-main" ends up as PK-main/login.json under the
    // TEST_PACKAGE root; an existing file is overwritten.
    String fileName = String.format(TEST_FILE_FORMAT, testCase.getName());
    Path filePath = testCasePath.resolve(fileName);
    Files.write(filePath, testCase.getContent().getBytes());
  }

  @Override
  @Transactional
  public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
    List<TestCasePackage> testCasePackages = testRepository.getAllTestCasePackagesRaw();
    // No packages at all returns null without creating directories; packages that all fail the
    // filter still yield an empty root directory.
    if(CollectionUtils.isEmpty(testCasePackages)) {
      return null;
    }

    Predicate<TestCasePackage> startWithCodeFilter = createStartWithCodeFilter(elementConfiguration);
    List<TestCasePackage> filteredTestCasePackages = filterTestCasePackages(testCasePackages, startWithCodeFilter);

    try {
      Path rootTestCasePackagesPath = createRootTestCasePackagesPath(rootPath);

      for (TestCasePackage testCasePackage : filteredTestCasePackages) {
        Path testCasePackagePath = createTestCasePackagePath(testCasePackage, rootTestCasePackagesPath);

        // Every test case of a kept package is written, because the name filter is never applied
        // to the test cases themselves.
        for (TestCaseBundle testCase : testCasePackage.getTestCases()) {
          writeTestCaseToFile(testCase, testCasePackagePath);
        }
      }

      return rootTestCasePackagesPath;
    } catch (IOException e) {
      log.error("Error exporting test package snapshot", e);
      // The first IOException stops the export, and the files already written remain; the caller
      // receives an unchecked ExportSnapshotException.
      throw new ExportSnapshotException("Error exporting test package snapshot", e);
    }
  }
}
