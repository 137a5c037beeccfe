/*
 * Persistent entity that holds an ordered list of TestCaseBundle entries linked to it through a
 * join column on the bundle table. Bundles are added or cleared through two mutators, each of
 * which first creates the list if it is still null. Saving or deleting the package cascades to its
 * bundles.
 */
package pl.dormezo.mpp.domain.mp.test;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.SequenceGenerator;

import java.util.ArrayList;
import java.util.List;

@Entity
public class TestCasePackage extends BaseTestEntity {

    @Id
    @SequenceGenerator(name = "testcasepackage_id_generator", sequenceName = "SEQ_TEST_CASE_BUNDLE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "testcasepackage_id_generator")
    private Integer id;

    /**
     * Every operation cascades to the bundles, packageId on the bundle side points each one at its
     * package, and packageIdx stores its list position so the order survives a reload.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "packageId")
    @OrderColumn(name = "packageIdx")
    private List<TestCaseBundle> testCases;

    public void addTestCaseBundle(TestCaseBundle testCaseBundle) {
        // A new instance has no list until first use, so one is created before adding.
        if (testCases == null) {
            testCases = new ArrayList<>();
        }
        testCases.add(testCaseBundle);
    }

    public void removeAllTestCaseBundles() {
        // Creating the list before clearing means getTestCases returns an empty list afterwards
        // rather than null, even if nothing was ever added.
        if (testCases == null) {
            testCases = new ArrayList<>();
        }
        testCases.clear();
    }

    public Integer getId() {
        return id;
    }

    /**
     * Returns the live list, which is null on a new instance until either mutator runs.
     */
    public List<TestCaseBundle> getTestCases() {
        return testCases;
    }

}
