/*
 * Exports stored test case bundles whose names pass the configured start-with-code filter, writing
 * one JSON file per bundle under the TEST root directory of the given path. process loads all
 * bundles through TestRepository inside a transaction, builds the predicate from the FilterUtils
 * values, filters the list, creates the root directory and then writes each bundle's content. The
 * static helpers keep no state, so the injected repository is the only shared state.
 */
package pl.dormezo.mpp.snapshot.job.exp.test;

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
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;

@Service
public class SnapshotExportTestServiceImpl implements SnapshotExportTestService {
  private static final Logger log = LoggerFactory.getLogger(SnapshotExportTestServiceImpl.class);
  private static final String TEST_FILE_FORMAT = "%s.json";
  private final TestRepository testRepository;

  @Autowired
  public SnapshotExportTestServiceImpl(TestRepository testRepository) {
    this.testRepository = testRepository;
  }

  private static Predicate<TestCaseBundle> createStartWithCodeFilter(ElementConfiguration elementConfiguration) {
    Set<String> startWithCodeFilterValues = FilterUtils.getStartWithCodeFilterValues(elementConfiguration);
    Predicate<TestCaseBundle> startWithCodePredicate = createStartWithNamePredicate(startWithCodeFilterValues);
    return startWithCodePredicate;
  }

  private static Predicate<TestCaseBundle> createStartWithNamePredicate(Set<String> filter) {
    // An empty filter set lets every bundle through; otherwise a name must start with any one
    // value. For example, {"AB", "XY"} keeps "AB-1" and drops "CD-2", and a null name is dropped
    // because StringUtils.startsWith returns false for it.
    return testCaseBundle -> filter.isEmpty() || filter.stream().anyMatch(f -> StringUtils.startsWith(testCaseBundle.getName(), f));
  }

  private static List<TestCaseBundle> filterTestCases(List<TestCaseBundle> testCases, Predicate<TestCaseBundle> startWithCodeFilter) {
    return testCases.stream()
                    .filter(startWithCodeFilter)
                    .toList();
  }

  private static Path createRootTestCasesPath(Path rootPath) throws IOException {
    return PathUtils.createPath(rootPath, SnapshotElement.TEST.getRootDirectory());
  }

  private static void writeTestCaseToFile(TestCaseBundle testCase, Path rootTestCasesPath) throws IOException {
    // A bundle named "AB-1" becomes "AB-1.json" directly in the TEST root directory; Files.write
    // without options creates the file or truncates an existing one.
    String fileName = String.format(TEST_FILE_FORMAT, testCase.getName());
    Path filePath = rootTestCasesPath.resolve(fileName);
    Files.write(filePath, testCase.getContent()
                                  .getBytes());
  }

  @Override
  @Transactional
  public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
    List<TestCaseBundle> testCases = testRepository.getAllTestCasesRaw();
    // A null or empty list returns null before any directory is created. Bundles that all fail the
    // filter still produce, and return, an empty root directory.
    if(CollectionUtils.isEmpty(testCases)) {
      return null;
    }

    Predicate<TestCaseBundle> startWithCodeFilter = createStartWithCodeFilter(elementConfiguration);
    List<TestCaseBundle> filteredTestCases = filterTestCases(testCases, startWithCodeFilter);

    try {
      Path rootTestCasesPath = createRootTestCasesPath(rootPath);

      for(TestCaseBundle testCase : filteredTestCases) {
        writeTestCaseToFile(testCase, rootTestCasesPath);
      }

      return rootTestCasesPath;
    } catch(IOException e) {
      log.error("Error exporting test snapshot", e);
      // The first IOException stops the loop, so files written before it stay on disk; the failure
      // leaves as an unchecked ExportSnapshotException.
      throw new ExportSnapshotException("Error exporting test snapshot", e);
    }
  }
}
