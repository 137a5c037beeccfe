/*
 * Spring Data JPA repository for AiModelSource records with Long ids, plus a lookup by parameter
 * id.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import pl.dormezo.mpp.domain.mp.AiModelSource;

@Repository
public interface AiModelSourceRepository extends JpaRepository<AiModelSource, Long> {

    /**
     * Returns an empty Optional when no record matches the parameter id.
     */
    Optional<AiModelSource> findByParameterId(int parameterId);

}
