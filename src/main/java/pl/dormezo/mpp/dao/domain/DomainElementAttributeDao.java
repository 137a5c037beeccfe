/*
 * Spring Data repository for DomainElementAttribute rows, queried either by how their owning
 * element looks within a work session or by the type attribute they belong to. The two bulk
 * deletes run directly in the database and ignore the head, archive and session flags.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;

public interface DomainElementAttributeDao extends CrudRepository<DomainElementAttribute, Integer> {


    /**
     * An element counts when it is a non-head row of this session, or a head row that the session
     * has not copied (no element whose copyFromId points at it with this session id). Archived
     * elements and archived type attributes are skipped, and results are sorted by attribute
     * order, then code.
     */
    @Query("select dea from DomainElementAttribute dea join dea.typeAttribute ta where ta.archive=false and " +
            "dea.domainElement in (select de from DomainElement de " +
            " where de.profile.code=:profile and de.archive=false and " +
            " (de.head=false and de.workSessionId = :sessionId or (de.head=true " +
            " and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId= :sessionId) ) )) order by ta.attrOrder, ta.code")
    List<DomainElementAttribute> findAllInProfile(@Param("profile") String profileCode, @Param("sessionId") int sessionId);


    @Modifying
    @Query("delete from DomainElementAttribute where domainElement in (select de from DomainElement de where de.profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profileCode);


    @Modifying
    @Query("delete from DomainElementAttribute where domainElement.id=:element")
    void deleteForElement(@Param("element") Integer domainElementId);


    /**
     * Returns the owning elements, not the attributes: non-archived head elements plus non-head
     * elements of any open session, whoever owns that session.
     */
    @Query("select de from DomainElementAttribute dea join dea.domainElement de where dea.typeAttribute.id=:attrId and" +
            " ((de.head=true and de.archive=false) or (de.head=false and de.workSessionId in (select id from WorkSession where status ='OPEN')))")
    List<DomainElement> findAllElementsWithAttr(@Param("attrId") int attributeId);

    /**
     * Same join as above, but only non-head elements of open sessions; head elements are left out
     * whatever their archive flag.
     */
    @Query("select de from DomainElementAttribute dea join dea.domainElement de where dea.typeAttribute.id=:attrId and" +
            " (de.head=false and de.workSessionId in (select id from WorkSession where status ='OPEN'))")
    List<DomainElement> findElementsInOpenSessionWithAttr(@Param("attrId") int attributeId);
}
