/*
 * Spring Data repository for DomainTypeAttribute, the attribute definitions that belong to a
 * DomainType. Most reads skip archived rows and order by groupOrder then attrOrder, and several
 * build DTOs with JPQL constructor expressions. Removal is soft: the markAsArchive variants append
 * a caller-supplied suffix to code and set archive, so the old code is freed for a new live
 * attribute. countBy supports the same per-type code uniqueness among live rows.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

public interface DomainTypeAttributeDao extends CrudRepository<DomainTypeAttribute, Integer> {

    /**
     * Derived query with no archive filter, so archived attributes are returned too.
     */
    List<DomainTypeAttribute> findByType(DomainType type);

    /**
     * Constructor argument order must match the DTO constructor exactly; the join adds the owning
     * type's code, name and id.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto(dta.id, dta.code, dta.name, dta.attrtype, dta.attrOrder, dta.defaultRefType, dta.defaultRefName, dta.groupName, dta.groupOrder , dta.createdDate, dta.createdBy, dta.modifiedDate, dta.modifiedBy, dt.code, dt.name, dt.id, dta.description) from DomainTypeAttribute dta join dta.type dt where dta.type.id=:typeId and dta.archive=false order by dta.groupOrder, dta.attrOrder")
    List<DomainTypeAttributeDto> findAllByTypeId(@Param("typeId") int typeId);

    /**
     * Returns null when no live attribute has the code.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto(dta.id, dta.code, dta.name, dta.attrtype, dta.attrOrder, dta.defaultRefType, dta.defaultRefName, dta.groupName, dta.groupOrder , dta.createdDate, dta.createdBy, dta.modifiedDate, dta.modifiedBy, dt.code, dt.name, dt.id, dta.description) from DomainTypeAttribute dta join dta.type dt where dta.type.id=:typeId and dta.archive=false and dta.code=:code")
    DomainTypeAttributeDto findByCodeAndTypeId(@Param("code") String code, @Param("typeId") int typeId);

    /**
     * Counts other live attributes of the type with this code. Example: type 7 has live attribute
     * 12 coded "color"; countBy(7, "color", 12) is 0, while countBy(7, "color", 13) is 1.
     */
    @Query("select count(*) from DomainTypeAttribute dta where dta.type.id=:typeId and dta.code=:code and dta.archive=false and dta.id != :id")
    long countBy(@Param("typeId") int typeId, @Param("code") String code, @Param("id") int id);

    /**
     * The inner join over values returns only attributes that have a value row for this element,
     * each carrying that value's refType and refName.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto (dta.id, dta.groupName, dta.code, dta.name, dta.description, dta.defaultRefType, dta.defaultRefName, dta.attrOrder, dea.refType ,dea.refName ) from DomainTypeAttribute dta join dta.values dea  where dta.type.id = :typeId and dta.archive=false and dea.domainElement.id = :elementId order by dta.groupOrder, dta.attrOrder")
    List<DomainElementAttributeDto> findAttributes(@Param("typeId") int typeId, @Param("elementId") int id);

    /**
     * Uses the shorter DTO constructor with no value fields; passing the ids returned by the
     * element query yields the type's attributes that have no value for the element.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto (dta.id, dta.groupName, dta.code, dta.name, dta.description, dta.defaultRefType, dta.defaultRefName, dta.attrOrder) from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=false and dta.id not in (:ids) order by dta.groupOrder, dta.attrOrder")
    List<DomainElementAttributeDto> findAttributes(@Param("typeId") Integer typeId, @Param("ids") List<Integer> ids);

    /**
     * Only attributes whose default type and default name are both set.
     */
    @Query("select dta   from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=false and dta.defaultRefName is not null and dta.defaultRefType is not null")
    List<DomainTypeAttribute> findAttributesWithDefault(@Param("typeId") Integer typeId);

    /**
     * Same as findByType but limited to live rows.
     */
    @Query("select dta from DomainTypeAttribute dta where dta.type=:domainType and dta.archive=false")
    List<DomainTypeAttribute> findAllByTypeAndArchiveFalse(@Param("domainType") DomainType domainType);

    /**
     * Spans every type of the profile; code breaks ties within equal group and attribute order.
     */
    @Query("select dta   from DomainTypeAttribute dta where dta.type.profile.code = :profile and dta.archive=false order by dta.groupOrder, dta.attrOrder, dta.code")
    List<DomainTypeAttribute> findAttributesInProfile(@Param("profile") String profile);

    /**
     * Hard delete that includes archived attributes; the subquery finds types through their
     * profile code, so it deletes nothing once those types are gone.
     */
    @Modifying
    @Query("delete from DomainTypeAttribute where type in (from DomainType where profile.code=:profile)")
    void deleteAllInProfile(@Param("profile") String profile);

    /**
     * Example: code "color" with suffix "#A" becomes "color#A".
     */
    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate where id=:id")
    void markAsArchive(@Param("id") Integer id, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Limited to live rows so attributes already archived do not get a second suffix.
     */
    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate where type.id=:typeId and archive=false")
    void markAsArchiveByTypeId(@Param("typeId") Integer typeId, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Has no archive filter, so an already archived id gets the suffix appended again.
     */
    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate where id in (:ids)")
    void markAsArchive(@Param("ids") List<Integer> ids, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    /**
     * Returns the number of rows updated.
     */
    @Modifying
    @Query("update DomainTypeAttribute set code = concat(code,:timestamp), archive=true, modifiedDate=:lastUpdate where type in (:domainTypes) and archive=false")
    int markAsArchivedByTypes(@Param("domainTypes") List<DomainType> domainTypes, @Param("lastUpdate") Date lastUpdate, @Param("timestamp") String timestamp);

    @Query("select dta   from DomainTypeAttribute dta where dta.type.id = :typeId and dta.archive=false order by dta.groupOrder, dta.attrOrder, dta.code")
    List<DomainTypeAttribute> findByTypeOrdered(@Param("typeId") Integer typeId);

    /**
     * Group order is stored on every attribute, so all live attributes of the group are updated
     * together; SQL equality never matches a null group, which updateNullGroupOrder covers.
     */
    @Modifying
    @Query("update DomainTypeAttribute set groupOrder = :order, modifiedDate= :timestamp where type.id=:typeId and groupName=:group and archive=false")
    void updateGroupOrder(@Param("typeId") Integer typeId, @Param("group") String group, @Param("order") int order, @Param("timestamp") Date time);

    @Modifying
    @Query("update DomainTypeAttribute set groupOrder = :order, modifiedDate= :timestamp where type.id=:typeId and groupName is null and archive=false")
    void updateNullGroupOrder(@Param("typeId") Integer typeId, @Param("order") int order, @Param("timestamp") Date time);

    @Modifying
    @Query("update DomainTypeAttribute set attrOrder = :order, modifiedDate= :timestamp where type.id=:typeId and code=:code and archive=false")
    void updateAttributeOrder(@Param("typeId") Integer typeId, @Param("code") String code, @Param("order") int order, @Param("timestamp") Date time);

    /**
     * Clears both default fields together and does not check archive.
     */
    @Modifying
    @Query("update DomainTypeAttribute set defaultRefType = null, defaultRefName = null , modifiedDate= :timestamp where id = :id")
    void clearDefaultValue(@Param("id") int id, @Param("timestamp") Date time);
}
