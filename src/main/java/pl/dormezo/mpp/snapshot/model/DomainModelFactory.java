/*
 * Converts domain definitions into snapshot model objects. XML-imported type definitions become a
 * DomainTypeModel with its collections and attributes. Domain elements, given either as DTOs or as
 * runtime DomainObjectImpl objects, become a DomainElementModel. Each element conversion first
 * builds the model from the element's identity fields, then fills region and version, attributes
 * and local attributes in that order, and adds references only for DTO input. Overloads that take
 * a RelativePathPreparer also store its joined path on the model before those steps. Every member
 * is static and keeps no state between calls.
 */
package pl.dormezo.mpp.snapshot.model;

import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;
import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.RegionCached;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.snapshot.job.exp.domain.impl.DomainConfigExportServiceImpl;

public class DomainModelFactory {

    /**
     * Separator for the DTO region-version text, so "R1/3" gives region "R1" and version "3".
     */
    private static final String SPLIT_CHAR_FOR_REGION_AND_VERSION = "/";

    /**
     * Message template for a malformed region-version text; the raw text is filled into the %s.
     */
    private static final String SPLIT_REGION_ERROR_MSG = "Region number has wrong format: %s, it should be like [regionCode/version]";

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private DomainModelFactory() {
    }

    /**
     * The type model takes its name and root flag from the XML type. Collections are added first,
     * then attributes, each keyed by its code. A missing collections or attributes container
     * yields an empty list through the helpers, so a type with neither gives a model with no
     * collections or attributes.
     */
    public static DomainTypeModel create(DomainType domainType) {
        DomainTypeModel result = new DomainTypeModel(domainType.getName(), domainType.isRootType());
        for (DomainTypeCollection collectionType : getTypeCollections(domainType.getTypeCollections())) {
            result.addCollection(
                    collectionType.getCode(),
                    create(collectionType)
            );
        }
        for (DomainTypeAttribute attributeType : getTypeAttributes(domainType.getTypeAttributes())) {
            result.addAttribute(
                    attributeType.getCode(),
                    create(attributeType)
            );
        }
        return result;
    }

    /**
     * Same as the DTO overload without a path, except that the joined relative path is stored on
     * the model before region, attributes and references are filled.
     */
    public static DomainElementModel create(DomainElementDto domainElement, DomainConfigExportServiceImpl.RelativePathPreparer relativePath) {
        DomainElementModel result = new DomainElementModel(domainElement.getCode(),
                domainElement.getName(), domainElement.getDescription(), domainElement.getCollectionId()
                ,domainElement.getCollectionCode(), domainElement.getCollectionTypeCode(), domainElement.getParentId()
                ,domainElement.getTagsName());
        result.addRelativePath(relativePath.join());
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        buildReferences(domainElement, result);
        return result;
    }

    /**
     * Builds an element model from a DTO. A malformed region-version text throws
     * IllegalArgumentException in buildRegionAndVersion, before any attribute or reference is
     * added.
     */
    public static DomainElementModel create(DomainElementDto domainElement) {
        DomainElementModel result = new DomainElementModel(domainElement.getCode(),
                domainElement.getName(), domainElement.getDescription(), domainElement.getCollectionId()
                ,domainElement.getCollectionCode(), domainElement.getCollectionTypeCode(), domainElement.getParentId()
                ,domainElement.getTagsName());
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        buildReferences(domainElement, result);
        return result;
    }

    /**
     * Each reference becomes a ref model. Its collection type code is taken from the owning
     * element, not from the reference. Its path is first passed through PathUtils.normalizePath.
     */
    private static void buildReferences(DomainElementDto domainElement, DomainElementModel result) {
        for (DomainReferenceDto reference : domainElement.getReferences()) {
            String pathWithoutLastSlash = PathUtils.normalizePath(reference.getPath());
            result.addReference(
                    new DomainElementRefModel(
                            reference.getCollectionCode(),
                            domainElement.getCollectionTypeCode(),
                            reference.getCode(),
                            pathWithoutLastSlash,
                            reference.getTagsName()
                    )
            );
        }
    }

    /**
     * Runtime-object variant. The collection id and code come from the object's collection, which
     * is cast to DomainObjectTypeImpl, so any other collection implementation throws
     * ClassCastException. Unlike the DTO variants, no references are built here.
     */
    public static DomainElementModel create(DomainObjectImpl domainElement,
                                            DomainConfigExportServiceImpl.RelativePathPreparer relativePath) {
        DomainObjectTypeImpl collection = (DomainObjectTypeImpl) domainElement.getCollection();
        DomainElementModel result = new DomainElementModel(domainElement.getCode(),
                domainElement.getName(), domainElement.getDescription(), collection.getId(),
                collection.getCode(), domainElement.getCollectionType(), domainElement.getParentId()
                ,domainElement.getTagsName());
        result.addRelativePath(relativePath.join());
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        return result;
    }

    /**
     * Same as the overload above, but no relative path is recorded.
     */
    public static DomainElementModel create(DomainObjectImpl domainElement) {
        DomainObjectTypeImpl collection = (DomainObjectTypeImpl) domainElement.getCollection();
        DomainElementModel result = new DomainElementModel(domainElement.getCode(),
                domainElement.getName(), domainElement.getDescription(), collection.getId(),
                collection.getCode(), domainElement.getCollectionType(), domainElement.getParentId()
                ,domainElement.getTagsName());
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        return result;
    }

    /**
     * Dynamic attributes of the runtime object are stored as local attributes. The raw type enum
     * is stored by its name() and the raw value is passed on unchanged.
     */
    private static void buildLocalAttributes(DomainObjectImpl domainElement, DomainElementModel result) {
        for (DomainAttribute localAttr : domainElement.getDynamicAttributes()) {
            result.addLocalAttribute(new DomainAttributeModel(
                    localAttr.getCode(),
                    localAttr.getName(),
                    localAttr.getDescription(),
                    localAttr.getType(),
                    localAttr.getRawType().name(),
                    localAttr.getRawValue()
            ));
        }
    }

    /**
     * Mirrors buildLocalAttributes, but reads the regular attributes and adds them as ordinary
     * attributes.
     */
    private static void buildAttributes(DomainObjectImpl domainElement, DomainElementModel result) {
        for (DomainAttribute attr : domainElement.getAttributes()) {
            result.addAttribute(new DomainAttributeModel(
                    attr.getCode(),
                    attr.getName(),
                    attr.getDescription(),
                    attr.getType(),
                    attr.getRawType().name(),
                    attr.getRawValue()
            ));
        }
    }

    /**
     * When the runtime object has no region, the model's region and version are left unset.
     * Otherwise the region code and version number are copied.
     */
    private static void buildRegionAndVersion(DomainObjectImpl domainElement, DomainElementModel result) {
        final RegionCached region = domainElement.getRegion();
        if (region != null) {
            result.addRegionCode(region.getRegionCode());
            result.addVersionCode(region.getVersionNumber());
        }
    }

    /**
     * A null or blank text is skipped. Otherwise String.split must return exactly two parts.
     * "A/B/C" and "A" both throw. "A/" also throws, because split drops trailing empty strings and
     * leaves one part. "/B" passes with an empty region code.
     */
    private static void buildRegionAndVersion(DomainElementDto domainElement, DomainElementModel result) {
         final String regionNumber = domainElement.getRegionVersionInfo();
         if(StringUtils.isNotBlank(regionNumber)) {
             final String[] split = regionNumber.split(SPLIT_CHAR_FOR_REGION_AND_VERSION);
             if (split.length != 2) {
                 throw new IllegalArgumentException(String.format(SPLIT_REGION_ERROR_MSG, regionNumber));
             }
             result.addRegionCode(split[0]);
             result.addVersionCode(split[1]);
         }
    }

    /**
     * DTO attributes carry no type, so null is passed for it. The name of the ref type enum serves
     * as the raw type, and the ref name serves as the value.
     */
    private static void buildAttributes(DomainElementDto domainElement, DomainElementModel result) {
        for (DomainElementAttributeDto attr : domainElement.getAttributes()) {
            result.addAttribute(new DomainAttributeModel(
                    attr.getCode(),
                    attr.getName(),
                    attr.getDescription(),
                    null,
                    attr.getRefType().name(),
                    attr.getRefName()
            ));
        }
    }

    /**
     * Extra attributes become local attributes. Their value type enum is stored by name, and the
     * value is taken from getValueWithOutPrefix.
     */
    private static void buildLocalAttributes(DomainElementDto domainElement, DomainElementModel result) {
        for (DomainElementExtraAttrDto localAttr : domainElement.getExtraAttributes()) {
            result.addLocalAttribute(new DomainAttributeModel(
                    localAttr.getCode(),
                    localAttr.getName(),
                    localAttr.getDescription(),
                    localAttr.getType(),
                    localAttr.getValueType().name(),
                    localAttr.getValueWithOutPrefix()
            ));
        }
    }

    /**
     * Maps one XML collection definition to a model. The order is unwrapped with intValue, so a
     * missing order throws NullPointerException.
     */
    private static DomainCollectionModel create(DomainTypeCollection collectionType) {
        return new DomainCollectionModel(
                collectionType.getName(),
                collectionType.isMultiple(),
                collectionType.isVisible(),
                collectionType.getOrder().intValue(),
                collectionType.getCollectionTypeCode()
        );
    }

    /**
     * Order and group order are unwrapped with intValue and must be present. The default ref type
     * is optional: it becomes null when absent and its value() otherwise.
     */
    private static DomainAttributeTypeModel create(DomainTypeAttribute attributeType) {
        return new DomainAttributeTypeModel(
                attributeType.getAttributeType().value(),
                attributeType.getName(),
                attributeType.getOrder().intValue(),
                attributeType.getGroupOrder().intValue(),
                attributeType.getGroupName(),
                attributeType.getDefaultRefType() == null ? null : attributeType.getDefaultRefType().value(),
                attributeType.getDefaultRefName()
        );
    }

    /**
     * Returns an empty immutable list for a missing container, so the loop in create runs zero
     * times.
     */
    private static List<DomainTypeCollection> getTypeCollections(DomainTypeCollections domainTypeCollections) {
        if (domainTypeCollections == null) {
            return Collections.emptyList();
        }
        return domainTypeCollections.getTypeCollection();
    }

    /**
     * Same null-to-empty handling as getTypeCollections, for attribute definitions.
     */
    private static List<DomainTypeAttribute> getTypeAttributes(DomainTypeAttributes domainTypeAttributes) {
        if (domainTypeAttributes == null) {
            return Collections.emptyList();
        }
        return domainTypeAttributes.getTypeAttribute();
    }

}
