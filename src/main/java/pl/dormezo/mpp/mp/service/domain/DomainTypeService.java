/*
 * Declares the operations on a profile's domain types and on the collections and attributes that
 * belong to them: reading, saving, removing, ordering, code uniqueness checks, choosing the root
 * type, archiving, XML import and bulk removal. Most reads are scoped by profile code, while the
 * collection and attribute lists and the ordering methods work on a type id.
 */
package pl.dormezo.mpp.mp.service.domain;

import javax.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;

public interface DomainTypeService {

    /* **********************************
     *             Domain Type
     ***********************************/
    DomainTypeDto saveHeader(final DomainTypeDto type, final String profileCode);

    List<DomainTypeDto> getTypesForProfile(final String profileCode);

    List<DomainTypeDto> getTypes(final String profileCode);

    DomainTypeDto getType(final String profileCode, final String code);

    /**
     * remove is overloaded three times, for a type, a collection and an attribute, and the DTO's
     * class picks which one runs.
     */
    void remove(final DomainTypeDto type);

    /**
     * The type is given by id and the root is set within the given profile; isNoRootSet asks
     * whether a profile has a root yet.
     */
    void setAsRoot(final Integer typeId, final String profileCode);

    /* **********************************
     *         Domain Type Collection
     ***********************************/
    DomainTypeCollectionDto getCollection(String profileCode, int collectionId);

    List<DomainTypeCollectionDto> getCollectionList(Integer typeId);

    DomainTypeCollectionDto save(DomainTypeCollectionDto domainTypeCollection);

    void remove(DomainTypeCollectionDto collection);

    List<DomainTypeCollectionDto> getAllTypeCollections(final String profileCode);

    /** Collections keyed by their path from the root type, e.g. "/a[T]/b[U]". */
    Map<String, DomainTypeCollectionDto> getAllTypeCollectionsByPath(final String profileCode);

    /* **********************************
     *          Domain Type Attribute
     ***********************************/
    DomainTypeAttributeDto getAttribute(final String profileCode,int attributeId);


    List<DomainTypeAttributeDto> getAttributeList(Integer typeId);

    Map<String, DomainTypeAttributeDto> getAllAttributesByTypeIdAndCode(final String profileCode);

    int clearAttribute(final DomainTypeAttributeDto dto,final String profileCode);

    void remove(final DomainTypeAttributeDto attributeDto);

    /**
     * Besides the attribute, the save takes an actions object, a value DTO and the profile code,
     * and returns the saved attribute.
     */
    DomainTypeAttributeDto save(
            DomainTypeAttributeDto attribute,
            DomainTypeAttributeActions domainTypeAttributeActions,
            DomainTypeValueDto valueDto,final String profileCode);

    /**
     * There are three uniqueness checks, each with its own scope: within a type's collections,
     * within an attribute, and within a profile.
     */
    boolean isUniqueCodeInCollection(final int attributeId, String code, int domainTypeId);

    boolean isUniqueCodeInAttribute(final Integer attributeId, String code, int id);

    boolean isUniqueCode(final String profileCode, String code, int id);

    /**
     * The order is given as a list of ids for the type's collections here and for its attributes
     * in saveAttributeOrder.
     */
    void saveCollectionOrder(Integer typeId, List<Integer> order);

    void saveAttributeOrder(Integer typeId, List<Integer> order);

    /* *********************
     *      Archive
     ************************/
    DomainTypeValidationResultHolder isTypeValidToRemove(@NotNull DomainTypeDto domainTypeDto, final String profileCode);

    boolean isNoRootSet(final String profileCode);

    /**
     * Returns lists of strings keyed by string for the type with this id, the same shape that the
     * three-argument saveAttributeOrder takes.
     */
    Map<String, List<String>> getAttributeOrder(final Integer id);

    /**
     * This overload takes the collection order as strings and the attribute order as a map from
     * string to string lists, rather than integer ids.
     */
    void saveAttributeOrder(Integer typeId,
                            List<String> collectionOrder,
                            Map<String, List<String>> attributeOrder);

    /**
     * Archives the types whose ids are given in the list.
     */
    void archive(final List<Integer> selectedIds);

    /**
     * Creates, updates or matches the profile's types, type attributes and type collections from the XML types,
     * counting each change into status (nothing is saved when status is not in save mode).
     * Returns the ids of stored attributes of those types that the XML no longer holds.
     */
    List<Integer> importTypes(List<pl.dormezo.mpp.imports.xml.domain.DomainType> domainTypes, String profileCode,
                              DomainImportStatus status, ProgressListener listener, int howMany, boolean clearEntityManager);

    /**
     * removeAll and removeAllWithoutRoot both take only a profile code and differ by whether the
     * root type is included.
     */
    void removeAll(final String profileCode);

    void removeAllWithoutRoot(final String profileCode);
}
