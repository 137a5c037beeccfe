/*
 * Builds the XML model of all domain types in one profile. export loads the profile's types,
 * collections and attributes with one DAO call each. It then runs validate, which rejects the
 * whole export if any type code breaks the allowed pattern. Only after that does it convert each
 * type and attach the collections and attributes whose owning type id equals that type's id.
 * Nothing is written to a stream here; the caller receives the filled DomainTypes container.
 */
package pl.dormezo.mpp.exports.domain.type;

import static pl.dormezo.mpp.utils.Messages.message;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.AttributeType;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.imports.xml.domain.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

/**
 * Eksport typów domenowych do XML-a.
 *
 */
@Component
@AllArgsConstructor
public class DomainTypeExporter {

    // litera, liczba, podkreślnik, myślnik, kropka, plus
    private static final Pattern ALLOWED_CODE_PATTERN = Pattern.compile("^(?!\\+|-)[\\w.\\-_+]+");

    /**
     * The three DAOs are final and injected through the Lombok all-args constructor of this Spring
     * component.
     */
    private final DomainTypeDao domainTypeDao;
    private final DomainTypeAttributeDao domainTypeAttributeDao;
    private final DomainTypeCollectionDao domainTypeCollectionDao;

    public DomainTypes export(String profile) {

        // Collections and attributes for the whole profile are fetched once and matched to types
        // in memory, so each type scans both lists in full.
        List<DomainTypeDto> types = domainTypeDao.findAllByProfile(profile);
        List<DomainTypeCollection> collections = domainTypeCollectionDao.findCollectionInProfile(profile);
        List<DomainTypeAttribute> attributes = domainTypeAttributeDao.findAttributesInProfile(profile);

        List<DomainType> result = new ArrayList<>();

        // Validation runs before any conversion, so a single bad code stops the export and no
        // partial result is returned.
        validate(types);

        for (DomainTypeDto type : types) {
            DomainType xmlType = convertBasicTypeData(profile, type);
            // Collections are attached before attributes, and within each group the order follows
            // the list order returned by the DAO.
            addCollections(type.getId(), xmlType, collections);
            addAttributes(type.getId(), xmlType, attributes);
            result.add(xmlType);
        }

        DomainTypes typesResult = new DomainTypes();
        typesResult.getDomainType().addAll(result);
        return typesResult;
    }

    /**
     * Collects every code that fails the pattern, joins them with ", " and throws one
     * ForbiddenDomainTypeCodeException listing them all. The pattern must match the whole code:
     * word characters, dot, hyphen, underscore and plus, with no leading plus or hyphen. For codes
     * "A1", "-x" and "b c" the message argument is "-x, b c", and "A1" passes.
     */
    public void validate(List<DomainTypeDto> types) {
        String forbiddenCodes = types.stream()
                .map(AbstractCommonDto::getCode)
                .filter(c -> !ALLOWED_CODE_PATTERN.matcher(c).matches())
                .collect(Collectors.joining(", "));

        if (StringUtils.isNotEmpty(forbiddenCodes)) {
            String message = message("domain.export.forbidden.domainType.codes", forbiddenCodes);
            throw new ForbiddenDomainTypeCodeException(message);
        }
    }

    private DomainType convertBasicTypeData(String profileCode, DomainTypeDto type) {
        DomainType xmlType = new DomainType();
        xmlType.setProfile(profileCode);
        xmlType.setCode(type.getCode());
        xmlType.setName(type.getName());
        xmlType.setDescription(type.getDescription());
        xmlType.setRootType(type.isRootType());

        // The type nature is optional; it is mapped by enum constant name to the XML enum, so the
        // names in the two enums must line up.
        if (type.getTypeNature() != null) {
            xmlType.setTypeNature(TypeNature.fromValue(type.getTypeNature().name()));
        }
        return xmlType;
    }

    private void addAttributes(Integer id, DomainType xmlType, List<DomainTypeAttribute> attributes) {
        for (DomainTypeAttribute attr : attributes) {
            if (attr.getType().getId() == id) {
                pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr = new pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute();
                xmlAttr.setCode(attr.getCode());
                xmlAttr.setName(attr.getName());
                xmlAttr.setDescription(attr.getDescription());
                // Unlike the default reference type below, the attribute type is mapped by name
                // unconditionally.
                xmlAttr.setAttributeType(AttributeType.fromValue(attr.getAttrtype().name()));
                xmlAttr.setGroupOrder(attr.getGroupOrder());
                xmlAttr.setGroupName(attr.getGroupName());
                xmlAttr.setOrder(attr.getAttrOrder());

                // The default reference name and type are copied together, and only when the
                // reference type is present.
                if (attr.getDefaultRefType() != null) {
                    xmlAttr.setDefaultRefName(attr.getDefaultRefName());
                    xmlAttr.setDefaultRefType(AttributeValueType.fromValue(attr.getDefaultRefType().name()));
                }

                // The wrapper is created lazily on the first matching attribute, so a type without
                // attributes keeps a null typeAttributes.
                if (xmlType.getTypeAttributes() == null) {
                    xmlType.setTypeAttributes(new DomainTypeAttributes());
                }
                xmlType.getTypeAttributes().getTypeAttribute().add(xmlAttr);
            }
        }
    }

    private void addCollections(Integer id, DomainType xmlType, List<DomainTypeCollection> collections) {
        for (DomainTypeCollection collection : collections) {
            if (collection.getType().getId() == id) {

                pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCol = new pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection();
                xmlCol.setCode(collection.getCode());
                xmlCol.setName(collection.getName());
                xmlCol.setMultiple(collection.isMultiple());
                xmlCol.setVisible(collection.isVisible());
                xmlCol.setOrder(collection.getCollOrder());
                // Only the code of the collection's type is exported, not the object itself.
                xmlCol.setCollectionTypeCode(collection.getCollectionType().getCode());

                // Same lazy creation as for attributes: a type with no collections keeps a null
                // typeCollections.
                if (xmlType.getTypeCollections() == null) {
                    xmlType.setTypeCollections(new DomainTypeCollections());
                }

                xmlType.getTypeCollections().getTypeCollection().add(xmlCol);
            }
        }
    }
}
