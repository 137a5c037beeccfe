package pl.dormezo.mpp.mp.service.test;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.mp.api.dto.test.TestCasePackageDescriptor;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.test.TestCase;

/**
 * Storage for test cases and named test packages. Names serve as lookup keys alongside the numeric
 * ids.
 */
public interface TestRepository {

    List<TestDescriptor> getAvailableTestCases();

    /**
     * True when at least one test case has this name.
     */
    boolean existsTestCaseWithName(String name);

    /**
     * Get Test, but attribute data are filled by actually available one {@link io.oblevik.runtime.model.DomainAttribute}
     *
     * @param currentProfileCode if you want to reload attributes choose profile, when null then attributes won't be reloaded.
     */
    TestCase getTestCaseById(Integer id, String currentProfileCode);

    TestCaseBundle getTestCaseBundleById(Integer id);

    /**
     * Get Tests, attribute data are filled by actually available one.
     *
     * @param currentProfileCode if you want to reload attributes choose profile, when null then attributes won't be reloaded.
     */
    List<TestCase> getTestCasesByNameIn(Set<String> names, String currentProfileCode);

    List<TestCaseBundle> getAllTestCasesRaw();

    void saveTestCase(TestCase test);

    void removeTestCase(Integer id);

    void deleteAllTestCases();

    List<TestCasePackageDescriptor> getAvailableTestPackages();

    List<TestCasePackage> getAllTestCasePackagesRaw();

    boolean existsTestPackageWithName(String name);

    /**
     * Get Tests, attribute data are filled by actually available one.
     *
     * @param currentProfileCode if you want to reload attributes choose profile, when null then attributes won't be reloaded.
     */
    List<TestCase> getTestPackageById(Integer id, String currentProfileCode);

    void deleteAllTestPackages();

    /**
     * Removes every test case whose name is in the set. Names with no match are skipped.
     */
    void deleteTestCaseBundlesByNameIn(Set<String> names);

    void deleteTestCasePackagesByNameIn(Set<String> names);

    /**
     * Replaces the package's content as a whole: any test cases already stored under a package
     * with this name are deleted before the given tests are stored.
     */
    void saveTestPackage(String name, List<TestCase> tests);

    TestCasePackage getTestCasePackageById(Integer testPackageId);

    void removeTestPackage(Integer id);
}
