/*
 * Stores test cases and test packages through two JPA-style repositories, where each case is
 * persisted as a TestCaseBundle holding its TestCase serialized to a string by ObjectReaderWriter.
 * Saving writes that string into a bundle and stamps it with the current user name; reading parses
 * it back and, when a profile code is given, swaps elements whose id starts with "attr" for fresh
 * AttributeTestElements built from DomainCacheService. Packages own their bundles: saving a
 * package deletes the bundles it had before and creates new ones for every given test. Lookups by
 * id throw IllegalStateException instead of returning null.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.model.DomainAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.test.TestCaseBundleRepository;
import pl.dormezo.mpp.dao.test.TestCasePackageRepository;
import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.mp.api.dto.test.TestCasePackageDescriptor;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementType;

@Service
public class TestRepositoryImpl implements TestRepository {

    /**
     * Repository of TestCaseBundle entities, used both for standalone cases and for the bundles
     * inside packages.
     */
    private final TestCaseBundleRepository testCaseRepository;

    private final TestCasePackageRepository testCasePackageRepository;

    /**
     * Converts a TestCase to the stored content string and back; the same instance serves
     * saveTestCase, saveTestPackage and readTestCase.
     */
    private final ObjectReaderWriter readerWriter;

    /**
     * Source of current DomainAttribute definitions, looked up by attribute name and profile code
     * when attribute elements are refreshed.
     */
    private final DomainCacheService dcService;


    @Override
    @Transactional(readOnly = true)
    public TestCase getTestCaseById(Integer id, String currentProfileCode) {
        TestCaseBundle bundle = testCaseRepository.findById(id).orElseThrow(() -> new IllegalStateException("Missing test case for id: " + id));
        return readTestCase(bundle, currentProfileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public TestCaseBundle getTestCaseBundleById(Integer id) {
        return testCaseRepository.findById(id).orElseThrow(() -> new IllegalStateException("Missing test case for id: " + id));
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCase> getTestCasesByNameIn(Set<String> names, String currentProfileCode) {
        List<TestCaseBundle> bundles = testCaseRepository.findByNameIn(names);
        return bundles
                .stream()
                .map(bundle -> readTestCase(bundle, currentProfileCode))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestDescriptor> getAvailableTestCases() {
        return testCaseRepository.findAvailable();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsTestCaseWithName(String name) {
        return testCaseRepository.countByName(name) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCaseBundle> getAllTestCasesRaw() {
        return testCaseRepository.findAllWithoutPackage();
    }

    @Override
    @Transactional
    public void saveTestCase(TestCase test) {
        String name = test.getName();
        List<TestCaseBundle> testCases = testCaseRepository.findByNameIn(Set.of(name));
        if (testCases.size() > 1) {
            throw new MoreThanOneTestCaseWithNameException(name);
        }
        TestCaseBundle bundle = testCases.isEmpty() ? new TestCaseBundle() : testCases.get(0);
        writeTestDefinition(test, bundle);
        bundle.setName(name);
        bundle.modified(LoginHelper.getCurrentUserName());
        testCaseRepository.save(bundle);
    }

    @Override
    @Transactional
    public void removeTestCase(Integer id) {
        testCaseRepository.deleteById(id);
    }

    @Override
    @Transactional
    public void deleteAllTestCases() {
        testCaseRepository.deleteAll();
    }

    @Override
    @Transactional
    public void deleteAllTestPackages() {
        testCasePackageRepository.deleteAll();
    }

    @Override
    @Transactional
    public void deleteTestCaseBundlesByNameIn(Set<String> names) {
        // Loads the matching entities first and deletes them as entities, so a name that matches
        // nothing is simply skipped.
        testCaseRepository.deleteAll(testCaseRepository.findByNameIn(names));
    }

    @Override
    @Transactional
    public void deleteTestCasePackagesByNameIn(Set<String> names) {
        testCasePackageRepository.deleteAll(testCasePackageRepository.findByNameIn(names));
    }

    /**
     * Parses the stored content and rebuilds attribute elements. When currentProfileCode is null,
     * elements of type ATTRIBUTE are left exactly as stored and skipped; the others still go
     * through optionallyReloadAttribute. Replacements are gathered in a map keyed by position and
     * written into the element list only after the pass, so the loop reads the elements as they
     * were stored.
     */
    private TestCase readTestCase(TestCaseBundle bundle, String currentProfileCode) {
        String content = bundle.getContent();
        TestCase testCase = readerWriter.read(TestCase.class, content);
        //reload attributes
        Map<Integer, TestElement> elementsToSwitch = new HashMap<>();
        int i = 0;
        for (TestElement element : testCase.getTestElements()) {
            if (TestElementType.ATTRIBUTE.equals(element.getElementType()) && currentProfileCode == null) {
                //do nothing, attribute by name is requested
                continue;
            }
            optionallyReloadAttribute(element, elementsToSwitch, i++, currentProfileCode);
        }
        if (!elementsToSwitch.isEmpty()) {
            for (Map.Entry<Integer, TestElement> element : elementsToSwitch.entrySet()) {
                testCase.getTestElements().set(element.getKey(), element.getValue());
            }
        }

        return testCase;
    }

    /**
     * Only elements whose id starts with "attr" are considered. If the cache has no attribute for
     * that name and profile, the stored element is kept unchanged; otherwise a new
     * AttributeTestElement is built from the current attribute, keeping the old name and expected
     * value, and queued under the given index.
     */
    private void optionallyReloadAttribute(TestElement testElement, Map<Integer, TestElement> elementsToSwitch, int index, String currentProfileCode) {
        if (testElement.getId().startsWith("attr")) {
            Optional<DomainAttribute> attribute = dcService.findAttribute(testElement.getName(), currentProfileCode);
            if (attribute.isEmpty()) {
                return;
            }
            TestElement newElement = new TestElement.AttributeTestElement(attribute.get(), testElement.getName());
            newElement.setExpectedValue(testElement.getExpectedValue());
            elementsToSwitch.put(index, newElement);
        }
    }

    private void writeTestDefinition(TestCase testCase, TestCaseBundle bundle) {
        String content = readerWriter.write(testCase);
        bundle.setContent(content);
    }

    @Override
    @Transactional
    public void saveTestPackage(String name, List<TestCase> tests) {
        TestCasePackage pckg = testCasePackageRepository.findByName(name);

        if (pckg == null) {
            pckg = new TestCasePackage();
        } else {
            testCaseRepository.deleteAll(pckg.getTestCases());
        }

        // Also runs for a new package, so the loop below always starts from an empty bundle list.
        pckg.removeAllTestCaseBundles();

        for (TestCase test : tests) {
            TestCaseBundle bundle = new TestCaseBundle();
            writeTestDefinition(test, bundle);
            bundle.setName(test.getName());
            bundle.modified(LoginHelper.getCurrentUserName());
            pckg.addTestCaseBundle(bundle);
        }

        // Bundles are saved before the package that references them; with an empty tests list the
        // package is saved with no bundles.
        testCaseRepository.saveAll(pckg.getTestCases());
        pckg.setName(name);
        pckg.modified(LoginHelper.getCurrentUserName());
        testCasePackageRepository.save(pckg);
    }


    @Override
    @Transactional(readOnly = true)
    public List<TestCasePackageDescriptor> getAvailableTestPackages() {
        return testCasePackageRepository.findAvailable();
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCasePackage> getAllTestCasePackagesRaw() {
        return testCasePackageRepository.findAllWithTestCases();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsTestPackageWithName(String name) {
        return testCasePackageRepository.countByName(name) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<TestCase> getTestPackageById(Integer id, String currentProfileCode) {
        // Bundles are parsed in the package's own order, each with the same profile-based
        // attribute refresh as single test cases.
        TestCasePackage pckg = testCasePackageRepository.findById(id).orElseThrow(() -> new IllegalStateException("Missing test case package for id: " + id));
        return pckg.getTestCases()
                .stream()
                .map(bundle -> readTestCase(bundle, currentProfileCode))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public TestCasePackage getTestCasePackageById(Integer id) {
        return testCasePackageRepository.findById(id).orElseThrow(() -> new IllegalStateException("Missing test case package for id: " + id));
    }

    @Override
    public void removeTestPackage(Integer id) {
        testCasePackageRepository.deleteById(id);
    }

    /**
     * Every collaborator comes through this one constructor, so the fields stay final and are set
     * once.
     */
    public TestRepositoryImpl(TestCaseBundleRepository testCaseRepository,
                              TestCasePackageRepository testCasePackageRepository,
                              ObjectReaderWriter readerWriter, DomainCacheService dcService) {
        this.testCaseRepository = testCaseRepository;
        this.testCasePackageRepository = testCasePackageRepository;
        this.readerWriter = readerWriter;
        this.dcService = dcService;
    }
}
