/*
 * Spring Data JPA repository for DomainReference rows, each tying a parent DomainElement to an
 * element path and a collection. Both read queries that take a work session filter the parent with
 * one visibility rule: it must not be archived, and it must either be a non-head row of that
 * session or a head row with no copy (copyFromId pointing at it) in that session. A session
 * therefore sees its own copies in place of the heads they were copied from.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainReference;

public interface DomainReferenceDao extends JpaRepository<DomainReference, Integer> {

    /**
     * Example: head element 5 has a copy 9 with workSessionId 3. For session 3 only references
     * under 9 are counted; for session 4 only references under 5 are counted.
     */
    @Query("select count(dr) from DomainReference dr join dr.parent de where dr.elementPath=:path and de.archive=false and " +
            "(de.head=false and de.workSessionId = :sessionId or (de.head=true  and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )")
    long countByPath(@Param("path") String path, @Param("sessionId") Integer sessionId);

    /**
     * All three conditions must match. As a bulk JPQL delete it skips entity callbacks and leaves
     * already loaded entities unchanged.
     */
    @Modifying
    @Query("delete from DomainReference dr where dr.parent.id=:elementId and dr.elementPath=:path and dr.collection.id=:collId")
    void deleteReference(@Param("elementId") int elementId, @Param("path") String path, @Param("collId") int collId);

    /**
     * Removes every reference of the parent whatever its path, collection or session.
     */
    @Modifying
    @Query("delete from DomainReference dr where dr.parent.id=:elementId")
    void deleteByParent(@Param("elementId") int elementId);

    /**
     * Has no session or parent-archive filter, only live collections; ordering keeps each parent's
     * references adjacent.
     */
    @Query("select dr from DomainReference dr " +
            "join dr.parent de " +
            "join dr.collection co " +
            "where de.profile.code=:profile and co.archive=false order by dr.parent, dr.elementPath")
    List<DomainReference> findAllInProfile(@Param("profile") String profile);

    /**
     * Returns all references to elements with provided path
     *
     * @param path      path of the element
     * @param sessionId id of the work session
     * @param profile   profile code
     * @return list of domain element references
     */
    @Query("select dr from DomainReference dr " +
            "join dr.parent de " +
            "join dr.collection co " +
            "where dr.elementPath=:path and de.profile.code=:profile and de.archive=false and " +
            "(de.head=false and de.workSessionId = :sessionId or (de.head=true and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )")
    List<DomainReference> findReferencesForElement(@Param("path") String path, @Param("sessionId") int sessionId, @Param("profile") String profile);
}
