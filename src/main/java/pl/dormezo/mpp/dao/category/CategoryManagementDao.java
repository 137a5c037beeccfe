/*
 * Queries categories, typed as Tag: active ones by name, head element counts, and the categories
 * linked to given parameters, functions or a work session's elements. The UPPER(c.name) queries
 * compare against the argument exactly as given. The default method at the end chooses between the
 * two work-session queries by element type.
 */
package pl.dormezo.mpp.dao.category;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

public interface CategoryManagementDao extends CrudRepository<Tag, Integer> {

    @Query("select c from Category c where c.active = true order by c.name")
    List<Tag> findByActiveIsTrue();

    Tag findByNameAndActiveIsTrue(String name);

    /** The name must be passed upper-cased. */
    @Query("select c from Category c where c.active = true and UPPER(c.name)=:name")
    Tag findByNameAndActiveIsTrueIgnoreCase(@Param("name") String name);

    /**
     * As with the method above, the argument must already be upper case. Inactive categories are
     * included too, so one name can return several rows.
     */
    @Query("select c from Category c where UPPER(c.name)=:name")
    List<Tag> findByNameIgnoreCase(@Param("name") String name);

    @Query("select c.id from Category c where c.active = true")
    List<Integer> getAllActiveIds();

    /**
     * Counts only head parameters; gives 0 for an unknown id or a category with none.
     */
    @Query("select count(p.id) from Category c join c.parameters p where c.id=:id and p.head=true")
    long countParametersInHead(@Param("id") Integer id);

    @Query("select count(f.id) from Category c join c.functions f where c.id=:id and f.head=true")
    long countFunctionsInHead(@Param("id") Integer id);

    /**
     * distinct keeps a category to one row when several of the given parameters belong to it.
     */
    @Query("select distinct c from Category c join c.parameters p where p.id in (:ids)")
    List<Tag> findByParameterIds(@Param("ids") List<Integer> ids);

    @Query("select distinct c from Category c join c.functions f where f.id in (:ids)")
    List<Tag> findByFunctionIds(@Param("ids") List<Integer> ids);

    /**
     * The subquery also filters by type because parameter and function element ids come from
     * different rows and one number could name either, so the type keeps them apart.
     */
    @Query("select distinct c from Category c join c.parameters p where p.id in "
            + "(select e.elementId from WorkSessionElement e where e.workSession.id=:sid and e.type=:type)")
    List<Tag> findParameterCategoriesBySid(@Param("sid") int sid, @Param("type") MpElementType type);

    @Query("select distinct c from Category c join c.functions f where f.id in "
            + "(select e.elementId from WorkSessionElement e where e.workSession.id=:sid and e.type=:type)")
    List<Tag> findFunctionCategoriesBySid(@Param("sid") int sid, @Param("type") MpElementType type);

    /**
     * FUNCTION takes the function query; any other type, and null, goes to the parameter query,
     * and the type is passed on so its subquery filters by it.
     */
    default List<Tag> findCategoriesBySidAndElementType(int sid, MpElementType type) {
        return type == MpElementType.FUNCTION ? findFunctionCategoriesBySid(sid, type) : findParameterCategoriesBySid(sid, type);
    }
}
