/*
 * Spring Data repository for test case packages, listing them with test case counts, looking them
 * up by name and counting names.
 */
package pl.dormezo.mpp.dao.test;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.test.TestCasePackage;
import pl.dormezo.mpp.mp.api.dto.test.TestCasePackageDescriptor;

@Component
public interface TestCasePackageRepository extends CrudRepository<TestCasePackage, Integer> {

    /**
     * The left join and grouping keep packages with no test cases, giving them a count of zero.
     */
    @Query("SELECT new pl.dormezo.mpp.mp.api.dto.test.TestCasePackageDescriptor(p.id, p.name, p.modifiedBy, p.modifiedDate, count(tc.id)) " +
            "FROM TestCasePackage p LEFT JOIN p.testCases tc " +
            "GROUP BY p.id, p.name, p.modifiedBy, p.modifiedDate")
    List<TestCasePackageDescriptor> findAvailable();
    /**
     * Derived query, so a name matching several packages cannot give one result.
     */
    TestCasePackage findByName(String name);
    List<TestCasePackage> findByNameIn(Set<String> names);
    @Query("SELECT count(p.id) FROM TestCasePackage p where p.name=:name")
    long countByName(@Param("name") String name);

    /**
     * The left join repeats a package per test case; DISTINCT brings it back to one entry per
     * package.
     */
    @Query("SELECT DISTINCT p FROM TestCasePackage p LEFT JOIN p.testCases tc")
    List<TestCasePackage> findAllWithTestCases();
}
