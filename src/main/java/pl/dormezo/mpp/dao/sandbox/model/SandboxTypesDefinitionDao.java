/*
 * Spring Data repository for SandboxTypesDefinition rows keyed by Integer, adding a lookup by name
 * and a bulk update that stamps the modified date.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.mp.context.definition.SandboxTypesDefinition;

/**
 * SandboxTypesDefinitionDao interface.
 */
public interface SandboxTypesDefinitionDao extends CrudRepository<SandboxTypesDefinition, Integer> {

    /**
     * Derived query on name; returns null when nothing matches and fails when several rows match.
     */
    SandboxTypesDefinition findByName(String name);

    /**
     * Bulk JPQL update needing a caller-supplied transaction; entities already loaded keep their
     * old modifiedDate, since the persistence context is not cleared.
     */
    @Modifying
    @Query("update SandboxTypesDefinition set modifiedDate = current_timestamp where name = :name")
    void updateTimestamp(@Param("name") String name);
}
