/*
 * Spring Data repository for SystemRightJPA keyed by an Integer id, with JPQL queries that check
 * code uniqueness and look up or rename rights by code.
 */
package pl.dormezo.mpp.dao.authorization;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.SystemRightJPA;

public interface SystemRightJPADao extends CrudRepository<SystemRightJPA, Integer> {

    @Override
    List<SystemRightJPA> findAll();

    @Query("select count(*) from SystemRightJPA where code=:code")
    long countByCode(@Param("code") String code);

    /**
     * A result of 0 means no row other than id uses code, so an edited right may keep or take it.
     */
    @Query("select count(*) from SystemRightJPA where id<>:id and code=:code")
    long countByCodeWithoutOne(@Param("code") String code, @Param("id") int id);

    @Modifying
    @Query("update SystemRightJPA set code=:newCode where code=:previousCode")
    void updateCode(@Param("previousCode") String previousCode, @Param("newCode") String newCode);

    @Query("from SystemRightJPA where code=:code")
    SystemRightJPA getByCode(@Param("code") String code);

    /**
     * Equals codes.size() only if every code exists and the list has no duplicates.
     */
    @Query("select count(*) from SystemRightJPA where code in (:codes)")
    long countByCodes(@Param("codes") List<String> codes);
}
