/*
 * Spring Data repository for sandbox attributes, found by owning type id and name, by the sandbox
 * type they use as data type, or in bulk for several owning types.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.mp.context.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.context.definition.SandboxType;

public interface SandboxAttributeDao extends CrudRepository<SandboxAttribute, Integer> {

    @Query("FROM SandboxAttribute sa where sa.type.id=:typeId and sa.name=:name")
    SandboxAttribute findByTypeIdAndName(@Param("typeId") int typeId, @Param("name") String name);

    /**
     * Returns the attributes whose data type points at the sandbox type with this id, so it
     * answers which attributes use that type.
     */
    @Query("from SandboxAttribute where dataType.sandboxType.id = :id")
    List<SandboxAttribute> findAllTypesUsedAsAttributes(@Param("id") int id);

    List<SandboxAttribute> findAllByTypeIn(List<SandboxType> types);
}
