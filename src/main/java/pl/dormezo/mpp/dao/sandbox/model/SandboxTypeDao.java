/*
 * Spring Data repository for sandbox types, scoped by the name of their definition (the profile
 * parameter). It returns whole entities, lightweight name-and-id DTOs, or single lookups by name.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.context.definition.SandboxType;

public interface SandboxTypeDao extends CrudRepository<SandboxType, Integer> {

    /**
     * Single-result query, so it expects at most one context-model type per definition; none
     * yields null.
     */
    @Query("FROM SandboxType sxt where sxt.contextModel=true AND sxt.definition.name = :profile")
    SandboxType findContextModelTypeByDefinitionName(@Param("profile") String profile);

    @Query("FROM SandboxType sxt where sxt.definition.name = :profile ORDER BY sxt.name ASC")
    List<SandboxType> findAllByDefinitionName(@Param("profile") String profile);

    /**
     * The constructor expression builds DTOs with only name and id, so no full SandboxType
     * entities are loaded for lists of selectable types.
     */
    @Query("SELECT new pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto(sxt.name, sxt.id) "
            + "FROM SandboxType sxt where sxt.definition.name = :profile ORDER BY sxt.name ASC")
    List<ContextDataTypeDto> findAllDataTypesByDefinitionName(@Param("profile") String profile);

    @Query("FROM SandboxType sxt where sxt.definition.name = :profile and sxt.name=:name")
    SandboxType findByName(@Param("profile") String profile, @Param("name") String name);

    /**
     * Both sides are uppercased, so "order" and "Order" match the same type.
     */
    @Query("FROM SandboxType sxt where sxt.definition.name = :profile and UPPER(sxt.name)=UPPER(:name) ")
    SandboxType findByNameCaseInsensitive(@Param("profile") String profile, @Param("name") String name);
}
