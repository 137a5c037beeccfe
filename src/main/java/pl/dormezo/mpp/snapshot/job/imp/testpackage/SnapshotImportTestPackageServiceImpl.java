package pl.dormezo.mpp.snapshot.job.imp.testpackage;

import static pl.dormezo.mpp.utils.Messages.message;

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
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.test.TestCasePackageDescriptor;
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.snapshot.job.imp.test.TestCaseModel;

@Service
@Slf4j
@RequiredArgsConstructor
public class SnapshotImportTestPackageServiceImpl implements SnapshotImportTestPackageService {

    /**
     * The whole file name must end in ".json". Group 1 is everything before the last ".json", so
     * "a.json" gives "a" and "a.json.json" gives "a.json". Any other name gives no match.
     */
    private static final Pattern TEST_FILE_PATTERN = Pattern.compile("(.*)(\\.json)");

    private final TestRepository testRepository;

    private final ObjectReaderWriter objectReaderWriter;

    /**
     * Imports test packages from {@param testPackageDirectories} directories.
     * <p>
     * Test packages which are not in directories are deleted, if flag is set.
     * <p>
     * Import test packages from {@param testPackageDirectories} directories. They will be parsed and saved in MPP.
     */
    @Override
    @Transactional
    public List<TestPackageImportResult> importTestPackages(List<Path> testPackageDirectories,
                                                            ElementConfiguration elementConfiguration) throws IOException {
        List<TestPackageImportResult> results = new ArrayList<>();
        // Broken-file warnings go straight into results and carry the plain package name. This
        // keeps that package out of the later delete pass.
        List<TestPackageModel> testPackages = readTestPackages(testPackageDirectories, results);

        // Read before anything is saved, so packages created in this run never count as existing.
        // Collectors.toMap throws IllegalStateException if two stored packages share a name.
        Map<String, Integer> existingTestPackages = getExistingTestPackages();

        List<TestPackageImportResult> importedTestPackages = importTestPackagesInternal(testPackages, existingTestPackages);

        boolean removeNotInSnapshotFlag = resolveRemoveNotInSnapshotFlag(elementConfiguration);
        Set<String> startsWithName = resolveStartsWithName(elementConfiguration);
        // Deletion excludes every name already in results, so the imported results must be
        // appended before either delete runs.
        results.addAll(importedTestPackages);
        // The prefix filter narrows deletion only when the flag is set. With no prefixes, every
        // package that was not imported is deleted.
        if (!startsWithName.isEmpty() && removeNotInSnapshotFlag) {
            results.addAll(deleteNotInSnapshotWithName(results, existingTestPackages, startsWithName));
            return results;
        }

        if (removeNotInSnapshotFlag) {
            results.addAll(deleteNotInSnapshot(results, existingTestPackages));
            return results;
        }
        return results;
    }

    /**
     * Each directory becomes one package named after its last path segment. Files.walk descends
     * into subdirectories, so nested files belong to the same package. A regular file passed here
     * becomes a package holding just that file.
     */
    private static List<TestPackageModel> readTestPackages(List<Path> testPackageDirectories, List<TestPackageImportResult> results) throws IOException {
        List<TestPackageModel> testPackages = new ArrayList<>();
        for (Path testPackageDirectory : testPackageDirectories) {
            String testPackageName = testPackageDirectory.getFileName().toString();
            try (Stream<Path> paths = Files.walk(testPackageDirectory)) {
                List<Path> testCaseFiles = getFiles(paths);
                List<TestCaseModel> testCases;
                // A read failure in any file skips the whole package with a warning. A failure
                // from Files.walk itself is not caught here and propagates.
                try {
                    testCases = readTestCases(testCaseFiles);
                } catch (IOException e) {
                    results.add(createResultTestPackageBrokenFile(testPackageName));
                    continue;
                }

                testPackages.add(new TestPackageModel(testPackageName, testCases));
            }
        }
        return testPackages;
    }

    private static TestPackageImportResult createResultTestPackageBrokenFile(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.WARNING)
                .message(message("snapshot.import.test.broken-file"))
                .name(testPackageName)
                .build();
    }

    /**
     * Reads test cases for test package.
     */
    private static List<TestCaseModel> readTestCases(List<Path> testCaseFiles) throws IOException {
        List<TestCaseModel> models = new ArrayList<>();
        for (Path path : testCaseFiles) {
            String name = getTestName(path);
            String content = Files.readString(path);
            models.add(new TestCaseModel(name, path.getFileName().toString(), content));
        }
        return models;
    }

    private Map<String, Integer> getExistingTestPackages() {
        return testRepository.getAvailableTestPackages().stream()
                .collect(Collectors.toMap(TestCasePackageDescriptor::getName, TestCasePackageDescriptor::getId));
    }

    /**
     * Removes those test packages, that weren't included in the import.
     */
    private List<TestPackageImportResult> deleteNotInSnapshot(List<TestPackageImportResult> importedTestPackageNames, Map<String, Integer> existingTestPackages) {
        List<String> importedTestPackage = getImportedTestPackageNames(importedTestPackageNames);

        // keySet is a live view, so removing names here also removes them from
        // existingTestPackages.
        Set<String> existingTestPackageName = existingTestPackages.keySet();
        importedTestPackage.forEach(existingTestPackageName::remove);
        // Everything left is an existing package whose name matches no result name.
        testRepository.deleteTestCasePackagesByNameIn(existingTestPackageName);

        log.info("Flag 'remove not in snapshot' is set. Deleted test packages: {}", existingTestPackageName);
        return existingTestPackageName.stream()
                .map(this::createResultTestPackageDeleted)
                .toList();
    }

    /**
     * Removes those test packages, that weren't included in import and their names starts with given values.
     */
    private List<TestPackageImportResult> deleteNotInSnapshotWithName(List<TestPackageImportResult> importedTestPackageNames, Map<String, Integer> existingTestPackages,
                                                                      Set<String> startsWithName) {
        List<String> importedTestPackage = getImportedTestPackageNames(importedTestPackageNames);
        Set<String> existingTestPackageName = existingTestPackages.keySet();
        importedTestPackage.forEach(existingTestPackageName::remove);

        // The prefix filter is applied after imported names are removed, so a matching package
        // that was imported is never deleted.
        Set<String> existingTestPackagesStartsWithName = getExistingTestPackagesStartsWithName(startsWithName, existingTestPackageName);
        testRepository.deleteTestCasePackagesByNameIn(existingTestPackagesStartsWithName);

        log.info("Flag 'remove not in snapshot' is set. Filter 'startsWithName': {}. Deleted test packages: {}", startsWithName, existingTestPackagesStartsWithName);
        return existingTestPackagesStartsWithName.stream()
                .map(this::createResultTestPackageDeleted)
                .toList();
    }

    /**
     * A name is kept if it starts with any prefix. With prefixes {"A_"}, "A_x" is kept and "B_x"
     * is not.
     */
    private static Set<String> getExistingTestPackagesStartsWithName(Set<String> startsWithName, Set<String> existingTestPackageName) {
        return existingTestPackageName.stream()
                .filter(it -> startsWithName.stream().anyMatch(it::startsWith))
                .collect(Collectors.toSet());
    }

    private static List<String> getImportedTestPackageNames(List<TestPackageImportResult> importedTestPackageNames) {
        return importedTestPackageNames.stream().map(TestPackageImportResult::getName).toList();
    }

    /**
     * Test cases are all validated and parsed before anything is saved. An invalid case therefore
     * leaves its own package unsaved. Packages handled earlier in the loop stay saved.
     */
    private List<TestPackageImportResult> importTestPackagesInternal(List<TestPackageModel> testPackages, Map<String, Integer> existingTestPackages) {
        List<TestPackageImportResult> results = new ArrayList<>();
        packages:
        for (TestPackageModel testPackage : testPackages) {
            String testPackageName = testPackage.name();
            List<TestCase> testCases = new ArrayList<>();
            for (TestCaseModel testCaseModel : testPackage.testCases()) {
                String testCaseName = testCaseModel.name();

                // an invalid test case skips its own package, which is also kept out of the delete pass
                if (!validateTestCaseName(testPackageName, results, testCaseModel, testCaseName)) {
                    existingTestPackages.remove(testPackageName);
                    continue packages;
                }

                if (!parseTestCase(testPackageName, results, testCases, testCaseModel, testCaseName)) {
                    existingTestPackages.remove(testPackageName);
                    continue packages;
                }
            }

            // Unchanged packages are not rewritten and are reported as SKIP. Created and changed
            // packages go through the same saveTestPackage call.
            if (existingTestPackages.containsKey(testPackageName)) {
                TestCasePackage existingPackage = testRepository.getTestCasePackageById(existingTestPackages.get(testPackageName));
                if (isTestPackageEquals(testPackage, existingPackage)) {
                    results.add(createResultTestPackageNoChanges(testPackageName));
                } else {
                    testRepository.saveTestPackage(testPackageName, testCases);
                    results.add(createResultTestPackageUpdated(testPackageName));
                }
            } else {
                testRepository.saveTestPackage(testPackageName, testCases);
                results.add(createResultTestPackageCreated(testPackageName));
            }
        }
        return results;
    }

    /**
     * Any exception from the reader, not only IOException, marks the case as invalid content.
     */
    private boolean parseTestCase(String testPackageName, List<TestPackageImportResult> results, List<TestCase> testCases, TestCaseModel testCaseModel, String testCaseName) {
        try {
            testCases.add(objectReaderWriter.read(TestCase.class, testCaseModel.content()));
            return true;
        } catch (Exception e) {
            results.add(createResultTestPackageInvalidTestCaseContent(testPackageName, testCaseName));
            return false;
        }
    }

    /**
     * The result name is "package (test case)", which never equals a plain package name.
     */
    private static TestPackageImportResult createResultTestPackageInvalidTestCaseContent(String testPackageName, String testCaseName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.WARNING)
                .action(TestPackageImportResult.Action.SKIPPED)
                .name(testPackageName + " (" + testCaseName + ")")
                .message(message("snapshot.import.test.content.notValid"))
                .build();
    }

    /**
     * A null name means the file name did not end in ".json".
     */
    private static boolean validateTestCaseName(String testPackageName, List<TestPackageImportResult> results, TestCaseModel testCaseModel, String testCaseName) {
        if (testCaseName == null) {
            results.add(createResultTestPackageInvalidTestCaseName(testPackageName, testCaseModel));
            return false;
        }
        return true;
    }

    /**
     * Uses the raw file name, because no test name could be derived from it.
     */
    private static TestPackageImportResult createResultTestPackageInvalidTestCaseName(String testPackageName, TestCaseModel testCaseModel) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.WARNING)
                .action(TestPackageImportResult.Action.SKIPPED)
                .message(message("snapshot.import.test.fileName.notValid"))
                .name(testPackageName + " (" + testCaseModel.fileName() + ")")
                .build();
    }

    private static TestPackageImportResult createResultTestPackageNoChanges(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.SKIP)
                .action(TestPackageImportResult.Action.SKIPPED)
                .message(message("snapshot.import.test.skipped.no.changes"))
                .name(testPackageName)
                .build();
    }

    private static TestPackageImportResult createResultTestPackageUpdated(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TestPackageImportResult.Action.UPDATED)
                .name(testPackageName)
                .build();
    }

    private static TestPackageImportResult createResultTestPackageCreated(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TestPackageImportResult.Action.CREATED)
                .name(testPackageName)
                .build();
    }

    /**
     * List.equals is order-sensitive, so the same cases in a different file order count as a
     * change. Stored cases are rebuilt with a null file name, so only TestCaseModel's own equals
     * decides whether file names matter.
     */
    private static boolean isTestPackageEquals(TestPackageModel testPackage, TestCasePackage existingPackage) {
        return existingPackage.getTestCases().stream()
                .map(it -> new TestCaseModel(it.getName(), null, it.getContent()))
                .toList()
                .equals(testPackage.testCases());
    }

    private boolean resolveRemoveNotInSnapshotFlag(ElementConfiguration elementConfiguration) {
        // Without a configuration nothing is ever deleted.
        if (elementConfiguration == null) {
            return false;
        }
        return elementConfiguration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
                .map(CanDeleteElementsConfigurationItem::isShouldDelete)
                .orElse(false);
    }

    private Set<String> resolveStartsWithName(ElementConfiguration elementConfiguration) {
        // Without a configuration there is no prefix filter.
        if (elementConfiguration == null) {
            return Set.of();
        }
        return elementConfiguration.getConfigurationItem(StartWithCodeFilter.class)
                .map(StartWithCodeFilter::getCodePrefixes)
                .orElse(Set.of());
    }

    /**
     * Keeps regular files only, so directories produced by the walk are never read as test cases.
     */
    private static List<Path> getFiles(Stream<Path> paths) {
        return paths.filter(Files::isRegularFile).toList();
    }

    private static String getTestName(Path path) {
        String fileName = path.getFileName().toString();
        Matcher matcher = TEST_FILE_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    private TestPackageImportResult createResultTestPackageDeleted(String name) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TestPackageImportResult.Action.DELETED)
                .name(name)
                .build();
    }
}
