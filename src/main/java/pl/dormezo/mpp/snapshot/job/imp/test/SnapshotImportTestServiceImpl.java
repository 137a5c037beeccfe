/*
 * Imports test cases from snapshot files and can delete stored tests that are missing from the
 * snapshot. All files are read first, and a read failure stops everything with a single
 * broken-file error before the repository is touched. Each file is then parsed and compared by
 * name with the stored tests, giving CREATED, UPDATED or SKIPPED results. When the configuration's
 * delete flag is on, stored names that are absent from the result names are deleted, narrowed to
 * configured name prefixes if any exist. The map of existing tests is loaded once, before the
 * import, and the delete step edits its key set directly.
 */
package pl.dormezo.mpp.snapshot.job.imp.test;

import pl.dormezo.mpp.utils.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;

@Slf4j
@Service
@RequiredArgsConstructor
public class SnapshotImportTestServiceImpl implements SnapshotImportTestService {

    /**
     * Group 1 is the file name without its final ".json", so "login.json" gives "login"; a name
     * such as "readme.txt" does not match, and its test name becomes null.
     */
    private static final Pattern TEST_FILE_PATTERN = Pattern.compile("(.*)(\\.json)");

    private final TestRepository testRepository;
    private final ObjectReaderWriter objectReaderWriter;

    @Override
    @Transactional
    public List<TestImportResult> importTests(List<Path> testCaseFiles, final ElementConfiguration configuration) {
        // One list collects the read errors, then the per-file results, then the deletions, in
        // that order.
        List<TestImportResult> results = new ArrayList<>();

        List<TestCaseModel> testCases = readTestCases(testCaseFiles, results);
        // A single unreadable file aborts the whole batch. An empty file list also returns at
        // once, so nothing is deleted even when the delete flag is set.
        if (!results.isEmpty() || testCases.isEmpty()) {
            return results;
        }

        // Loaded before saving, so tests created in this run are not in the map and cannot be
        // picked for deletion. Collectors.toMap throws if two stored tests share a name.
        Map<String, Integer> existingTestCases = this.getExistingTestCases();
        results.addAll(importTestCases(testCases, existingTestCases));

        boolean removeNotInSnapshotFlag = resolveRemoveNotInSnapshotFlag(configuration);
        Set<String> startsWithName = resolveStartsWithName(configuration);
        // Prefixes only narrow deletion. If prefixes are set but the delete flag is off, nothing
        // is deleted.
        if (!startsWithName.isEmpty() && removeNotInSnapshotFlag) {
            results.addAll(this.deleteNotInSnapshotWithName(results, existingTestCases, startsWithName));
        } else if (removeNotInSnapshotFlag) {
            results.addAll(this.deleteNotInSnapshot(results, existingTestCases));
        }

        return results;
    }

    private static List<TestCaseModel> readTestCases(List<Path> testCaseFiles, List<TestImportResult> results) {
        List<TestCaseModel> testCases = new ArrayList<>();
        // If any file fails, the assignment never happens, so the models read before the failure
        // are dropped and the caller gets an empty list.
        try {
            testCases = readTestCases(testCaseFiles);
        } catch (IOException e) {
            results.add(createResultTestCaseBrokenFile());
        }
        return testCases;
    }

    private static TestImportResult createResultTestCaseBrokenFile() {
        return TestImportResult.builder()
                .importStatus(GeneralImportStatus.ERROR)
                .message(Messages.message("snapshot.import.test.broken-file"))
                .build();
    }

    private boolean resolveRemoveNotInSnapshotFlag(ElementConfiguration configuration) {
        if (configuration == null) {
            return false;
        }
        // With no CanDeleteElementsConfigurationItem present, deletion stays off.
        return configuration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
                .map(CanDeleteElementsConfigurationItem::isShouldDelete)
                .orElse(false);
    }

    private Set<String> resolveStartsWithName(ElementConfiguration configuration) {
        if (configuration == null) {
            return Set.of();
        }
        return configuration.getConfigurationItem(StartWithCodeFilter.class)
                .map(StartWithCodeFilter::getCodePrefixes)
                .orElse(Set.of());
    }

    /**
     * Each file is read whole into a string; a file whose name gives a null test name is still
     * read and reaches importTest.
     */
    private static List<TestCaseModel> readTestCases(List<Path> testCaseFiles) throws IOException {
        List<TestCaseModel> models = new ArrayList<>();
        for (Path testCaseFile : testCaseFiles) {
            String name = getTestName(testCaseFile);
            String content = Files.readString(testCaseFile);
            models.add(new TestCaseModel(name, testCaseFile.getFileName()
                                                           .toString(), content));
        }
        return models;
    }

    /**
     * Maps each stored test's name to its id, which is later used to fetch the stored bundle for
     * comparison.
     */
    private Map<String, Integer> getExistingTestCases() {
        return testRepository.getAvailableTestCases()
                             .stream()
                             .collect(Collectors.toMap(TestDescriptor::getName, TestDescriptor::getId));
    }

    /**
     * Each model is handled on its own, so an invalid file only produces a warning for itself and
     * the rest still import.
     */
    private List<TestImportResult> importTestCases(List<TestCaseModel> testCases, Map<String, Integer> existingTestCases) {
        return testCases.stream()
                        .map(testCaseModel -> importTest(testCaseModel, existingTestCases))
                        .toList();
    }

    private TestImportResult importTest(TestCaseModel testCaseModel, Map<String, Integer> existingTests) {
        String name = testCaseModel.name();
        if (name == null) {
            // The result carries the file name, since there is no test name.
            return createResultTestCaseInvalidName(testCaseModel);
        }
        TestCase testCase;
        try {
            // Any exception while parsing counts as invalid content, and this check runs before
            // the comparison, so unparseable content is skipped even if it equals the stored copy.
            testCase = objectReaderWriter.read(TestCase.class, testCaseModel.content());
        } catch (Exception e) {
            return createResultTestCaseInvalidContent(name);
        }
        if (existingTests.containsKey(name)) {
            // Plain string equality between the stored bundle content and the raw file text, so a
            // change only in whitespace or key order still counts as an update.
            if (testRepository.getTestCaseBundleById(existingTests.get(name))
                              .getContent()
                              .equals(testCaseModel.content())) {
                return createResultTestCaseNoChanges(name);
            } else {
                testRepository.saveTestCase(testCase);
                return createResultTestCaseUpdated(name);
            }
        } else {
            testRepository.saveTestCase(testCase);
            return createResultTestCaseCreated(name);
        }
    }

    private static TestImportResult createResultTestCaseInvalidName(TestCaseModel testCaseModel) {
        return TestImportResult.builder()
                               .importStatus(GeneralImportStatus.WARNING)
                               .action(TestImportResult.Action.SKIPPED)
                               .message(Messages.message("snapshot.import.test.fileName.notValid"))
                               .name(testCaseModel.fileName())
                               .build();
    }

    private static TestImportResult createResultTestCaseInvalidContent(String name) {
        return TestImportResult.builder()
                               .importStatus(GeneralImportStatus.WARNING)
                               .action(TestImportResult.Action.SKIPPED)
                               .name(name)
                               .message(Messages.message("snapshot.import.test.content.notValid"))
                               .build();
    }

    private static TestImportResult createResultTestCaseNoChanges(String name) {
        return TestImportResult.builder()
                               .importStatus(GeneralImportStatus.SKIP)
                               .action(TestImportResult.Action.SKIPPED)
                               .message(Messages.message("snapshot.import.test.skipped.no.changes"))
                               .name(name)
                               .build();
    }

    private static TestImportResult createResultTestCaseUpdated(String name) {
        return TestImportResult.builder()
                               .importStatus(GeneralImportStatus.OK)
                               .action(TestImportResult.Action.UPDATED)
                               .name(name)
                               .build();
    }

    private static TestImportResult createResultTestCaseCreated(String name) {
        return TestImportResult.builder()
                               .importStatus(GeneralImportStatus.OK)
                               .action(TestImportResult.Action.CREATED)
                               .name(name)
                               .build();
    }

    private List<TestImportResult> deleteNotInSnapshot(List<TestImportResult> results, Map<String, Integer> existingTestCases) {
        // Every result name is protected, including warnings. For example, "login.json" with
        // broken content yields the name "login", so a stored "login" is kept rather than deleted.
        List<String> importedTestCaseNames = getImportedTestCaseNames(results);
        // keySet() is a view, so the removals below also delete those entries from
        // existingTestCases itself.
        Set<String> existingTestCaseNames = existingTestCases.keySet();
        importedTestCaseNames.forEach(existingTestCaseNames::remove);
        // What remains is the set of stored names from before the import that no result names; for
        // stored {a, b, c} and results {a, c}, only b is deleted.
        testRepository.deleteTestCaseBundlesByNameIn(existingTestCaseNames);
        log.info("Flag 'remove not in snapshot' is set. Deleted tests: {}", existingTestCaseNames);

        // Gives one DELETED result per removed name.
        return existingTestCaseNames.stream()
                                    .map(this::createResultTestCaseDeleted)
                                    .toList();
    }

    private List<TestImportResult> deleteNotInSnapshotWithName(List<TestImportResult> results, Map<String, Integer> existingTestCases, Set<String> startsWithName) {
        List<String> importedTestCaseNames = getImportedTestCaseNames(results);
        Set<String> existingTestCaseNames = existingTestCases.keySet();
        importedTestCaseNames.forEach(existingTestCaseNames::remove);
        // For prefixes {"smoke"} and leftover names {"smoke_login", "regress_a"}, only
        // "smoke_login" is deleted and "regress_a" stays.
        Set<String> existingTestCasesStartsWithName = getExistingTestCasesStartsWithName(startsWithName, existingTestCaseNames);
        testRepository.deleteTestCaseBundlesByNameIn(existingTestCasesStartsWithName);
        log.info("Flag 'remove not in snapshot' is set. Filter 'startsWithName': {}. Deleted tests: {}", startsWithName, existingTestCasesStartsWithName);

        return existingTestCasesStartsWithName.stream()
                                              .map(this::createResultTestCaseDeleted)
                                              .toList();
    }

    /**
     * A name is kept if it starts with any prefix; the check is case-sensitive, and an empty
     * prefix would match every name.
     */
    private static Set<String> getExistingTestCasesStartsWithName(Set<String> startsWithName, Set<String> existingTestCaseNames) {
        return existingTestCaseNames.stream()
                                    .filter(it -> startsWithName.stream()
                                                                .anyMatch(it::startsWith))
                                    .collect(Collectors.toSet());
    }

    private TestImportResult createResultTestCaseDeleted(String name) {
        return TestImportResult.builder()
                               .importStatus(GeneralImportStatus.OK)
                               .action(TestImportResult.Action.DELETED)
                               .name(name)
                               .build();
    }

    private static List<String> getImportedTestCaseNames(List<TestImportResult> results) {
        return results.stream()
                      .map(TestImportResult::getName)
                      .toList();
    }

    private static String getTestName(Path path) {
        // Only the last path element is matched, so the directories above the file do not affect
        // the test name.
        String fileName = path.getFileName().toString();
        Matcher matcher = TEST_FILE_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }
}
