/*
 * Spring Data repository for test case bundles that belong to no package. Each query right-joins
 * packages to their bundles and keeps rows where the package is null, so only standalone bundles
 * are listed, looked up or counted.
 */
package pl.dormezo.mpp.dao.test;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.test.TestCaseBundle;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;

@Component
public interface TestCaseBundleRepository extends CrudRepository<TestCaseBundle, Integer> {

    /**
     * Projects straight into TestDescriptor, so only id, name and modification data are read.
     */
    @Query("SELECT new pl.dormezo.mpp.mp.api.dto.test.TestDescriptor(bundle.id, bundle.name, bundle.modifiedBy, bundle.modifiedDate) " +
            "FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL")
    List<TestDescriptor> findAvailable();

    /**
     * Bundles that sit inside a package are ignored even when their name matches.
     */
    @Query("SELECT bundle FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL AND bundle.name IN (:names)")
    List<TestCaseBundle> findByNameIn(@Param("names") Set<String> names);

    @Query("SELECT bundle FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL")
    List<TestCaseBundle> findAllWithoutPackage();

    /**
     * A count above zero means the name is already taken among standalone bundles.
     */
    @Query("SELECT count(bundle.id) FROM TestCasePackage package RIGHT JOIN package.testCases bundle WHERE package IS NULL AND bundle.name = :name")
    long countByName(@Param("name") String name);
}
