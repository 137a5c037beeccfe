/*
 * Spring Data repository for tags, queried through the Category entity name. It finds tags by name
 * and active flag, counts linked head parameters, functions and domain elements, and resolves tags
 * from element ids, work sessions and profile configurations.
 */
package pl.dormezo.mpp.dao.tag;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Tag;

public interface TagManagementDao extends CrudRepository<Tag, Integer> {

    /**
     * Derived query with exact, case-sensitive matching.
     */
    Tag findByName(String name);

    /**
     * Only the stored name is uppercased, so callers must pass the name already in upper case:
     * "tag" never matches, "TAG" does.
     */
    @Query("select c from Category c where UPPER(c.name)=:name")
    List<Tag> findByNameIgnoreCase(@Param("name") String name);

    /**
     * Same upper-case precondition as above; inactive tags are skipped and an empty Optional means
     * no active match.
     */
    @Query("select c from Category c where c.active = true and UPPER(c.name)=:name")
    Optional<Tag> findByNameAndActiveIsTrueIgnoreCase(@Param("name") String name);

    @Query("select c from Category c where c.active = true order by c.name")
    List<Tag> findByActiveIsTrue();

    /**
     * Counts only linked parameters flagged as head, not every linked one.
     */
    @Query("select count(p.id) from Category c join c.parameters p where c.id=:id and p.head=true")
    long countParametersInHead(@Param("id") Integer id);

    @Query("select count(f.id) from Category c join c.functions f where c.id=:id and f.head=true")
    long countFunctionsInHead(@Param("id") Integer id);

    @Query("select count(d.id) from Category c join c.domainElements d where c.id = :id and d.head = true")
    long countDomainElementsInHead(@Param("id") Integer id);

    /**
     * Distinct, so a tag linked to several of the given ids is returned once; an empty id list
     * matches nothing.
     */
    @Query("select distinct c from Category c join c.parameters p where p.id in (:ids)")
    List<Tag> findByParameterIds(@Param("ids") List<Integer> ids);

    @Query("select distinct c from Category c join c.functions f where f.id in (:ids)")
    List<Tag> findByFunctionIds(@Param("ids") List<Integer> ids);

    /**
     * The subquery picks element ids of type PARAMETER recorded in the work session, then returns
     * the tags of those parameters.
     */
    @Query("select distinct c from Category c join c.parameters p " +
            "where p.id in (select elementId from WorkSessionElement where workSession.id=:sid and type='PARAMETER')")
    List<Tag> findParameterCategoriesBySid(@Param("sid") int sid);

    @Query("select distinct c from Category c join c.functions f " +
            "where f.id in (select elementId from WorkSessionElement where workSession.id=:sid and type='FUNCTION')")
    List<Tag> findFunctionCategoriesBySid(@Param("sid") int sid);

    /**
     * The where on pc.code drops tags without a matching configuration, so only the tag named as
     * the profile's default is returned.
     */
    @Query("select c from Category c left join ProfileConfiguration pc on pc.defaultTag = c.name where pc.code =:profileCode")
    Optional<Tag> findDefaultTagAssociatedWithProfile(@Param("profileCode") String profileCode);

    /**
     * Only tags flagged for access control are returned.
     */
    @Query("select distinct c from Category c join c.domainElements de where de.id in (:ids) and c.accessControl = true")
    List<Tag> findAccessControlTagsByDomainElementIds(@Param("ids") List<Integer> ids);
}
