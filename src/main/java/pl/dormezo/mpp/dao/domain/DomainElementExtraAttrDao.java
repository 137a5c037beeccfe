/*
 * Spring Data repository for free-form extra attributes attached to a DomainElement, read as DTOs
 * for one element or as entities for a whole profile as a work session sees it. The deletes are
 * bulk statements that skip the head and archive flags.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

public interface DomainElementExtraAttrDao extends CrudRepository<DomainElementExtraAttr, Integer> {


    /**
     * Maps each row directly into a DTO sorted by attribute code, so no entities are loaded.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto(deea.id, deea.code, deea.name, deea.description, deea.attrType, deea.refType, deea.attrValue) from DomainElementExtraAttr deea where deea.domainElement.id = :elementId order by deea.code")
    List<DomainElementExtraAttrDto> findAttributes(@Param("elementId")Integer elementId);

    /**
     * Same session visibility as DomainElementAttributeDao.findAllInProfile. With a null sessionId
     * the = comparisons never match, so only non-archived head elements qualify.
     */
    @Query("select deea from DomainElementExtraAttr deea where " +
            "deea.domainElement in (select de from DomainElement de " +
            " where de.profile.code=:profile and de.archive=false and " +
            " (de.head=false and de.workSessionId = :sessionId or (de.head=true " +
            " and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )) order by deea.code")
    List<DomainElementExtraAttr> findAllInProfile(@Param("profile") String profile, @Param("sessionId") Integer workSessionId);


    @Modifying
    @Query("delete from DomainElementExtraAttr where domainElement in (from DomainElement where profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profile);

    @Modifying
    @Query("delete from DomainElementExtraAttr where domainElement.id=:element")
    void deleteForElement(@Param("element") int domainElementId);
}
