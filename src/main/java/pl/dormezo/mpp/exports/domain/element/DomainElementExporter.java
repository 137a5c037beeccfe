/*
 * Builds an XML-ready tree of domain elements for one profile by loading elements, references,
 * attributes and extra attributes through the DAOs. It converts each loaded element into an XML
 * element and attaches its attributes, extra attributes, region version, references and tags.
 * Elements without a parent are kept as roots, while the rest are later linked under their
 * parents. When a product id is given, only that product and the one root above it survive. Roots
 * and every children list are sorted with the shared comparator, and references and attributes are
 * sorted by path or code.
 */
package pl.dormezo.mpp.exports.domain.element;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainElementAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainElementExtraAttrDao;
import pl.dormezo.mpp.dao.domain.DomainReferenceDao;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.ChildElement;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttributes;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.imports.xml.domain.Tags;
import pl.dormezo.mpp.mp.service.domain.CodeAndCollectionCodeComparator;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Exporter of {@link DomainElement} to XML.
 */
@Component
public class DomainElementExporter {

    /**
     * XML element comparator.
     */
    private CodeAndCollectionCodeComparator xmlElementComparator = new CodeAndCollectionCodeComparator();

    /**
     * Region service.
     */
    private final RegionService regionService;
    /**
     * Domain element DAO.
     */
    private final DomainElementDao domainElementDao;
    /**
     * Domain reference DAO.
     */
    private final DomainReferenceDao domainReferenceDao;
    /**
     * Work session service.
     */
    private final WorkSessionService workSessionService;
    /**
     * Domain element attribute DAO.
     */
    private final DomainElementAttributeDao domainElementAttributeDao;
    /**
     * Domain extra attribute DAO.
     */
    private final DomainElementExtraAttrDao domainElementExtraAttrDao;

    /**
     * Exports all domain element in profile.
     *
     * @param profile            profile code
     * @param productId          product id
     * @param currentProfileCode current profile code
     * @return all domain element in profile
     */
    public DomainElements export(final String profile, final Integer productId
        , final String currentProfileCode) {
        // The same session id filters elements, attributes and extra attributes, so all three come
        // from one consistent view; references are loaded by profile only.
        Integer sessionId = getSessionToCondition();
        List<DomainElement> elements = domainElementDao.findAllInProfile(profile, sessionId,
            regionService.getUserActiveVersionEntities(currentProfileCode));
        List<DomainReference> references = domainReferenceDao.findAllInProfile(profile);
        List<DomainElementAttribute> attributes = domainElementAttributeDao.findAllInProfile(profile, sessionId);
        List<DomainElementExtraAttr> extraAttrs = domainElementExtraAttrDao.findAllInProfile(profile, sessionId);
        // Roots and non-roots are kept in separate maps keyed by database id, so a parent lookup
        // can check either map.
        Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements = new HashMap<>();
        Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> result = new HashMap<>();
        // Maps a source element id to the id of the element copied from it, so children of the
        // source are re-hung under the copy.
        Map<Integer, Integer> modifiedParent = new HashMap<>();
        Map<Integer, List<DomainReference>> referencesByElementId = groupByElementId(references);
        // Stays null unless the selected product is among the loaded elements; in that case
        // removeRootElements drops every root.
        String rootCodeToLeft = null;
        // Attributes and extra attributes are removed from their lists as they are matched, so
        // later elements scan shorter lists.
        for (DomainElement de : elements) {
            if (isExcludedFromExport(productId, de.getId(), de.getCollection()
                .getCollectionType()
                .getTypeNature())) continue;
            if (isProductToExport(productId, de.getId(), de.getCollection().getCollectionType().getTypeNature())) {
                rootCodeToLeft = getRootCode(de);
            }
            pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement = fillBasicData(profile, de);
            addAttributes(de.getId(), xmlElement, attributes);
            addExtraAttr(de.getId(), xmlElement, extraAttrs);
            if (de.getRegionVersion() != null) {
                addRegionVersion(de, xmlElement);
            }
            // The parent id is stored on the XML element only temporarily, so the second pass can
            // find the parent; addElementToParent clears it.
            if (de.getParent() == null) {
                rootElements.put(de.getId(), xmlElement);
            } else {
                xmlElement.setParentId(BigInteger.valueOf(de.getParent().getId()));
                result.put(de.getId(), xmlElement);
            }
            if (de.getCopyFromId() != null) {
                modifiedParent.put(de.getCopyFromId(), de.getId());
            }
            addReferences(de.getId(), referencesByElementId, xmlElement);
            addTags(de, xmlElement);
        }
        // Pruning only applies to product exports; without a product id every root is kept.
        if (productId != null) {
            removeRootElements(rootElements, rootCodeToLeft);
        }
        // Each XML object is shared by reference, so a child added to a non-root element still
        // appears in the final tree, whatever order the HashMap gives.
        for (Map.Entry<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> element : result.entrySet()) {
            pl.dormezo.mpp.imports.xml.domain.DomainElement domainElement = element.getValue();
            int parentId = getParentId(modifiedParent, domainElement);
            pl.dormezo.mpp.imports.xml.domain.DomainElement parentElement = getParentElement(rootElements, result, parentId);
            addElementToParent(parentElement, domainElement);
        }
        return wrapRootElements(rootElements);
    }

    /**
     * The Tags container is created only when the element has at least one category, so elements
     * without categories get no tags node.
     */
    private void addTags(final DomainElement de, final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        List<String> tagsName = getXMLTagsRepresentation(de);
        if (CollectionUtils.isNotEmpty(tagsName)) {
            if (xmlElement.getTags() == null) {
                xmlElement.setTags(new Tags());
            }
            xmlElement.getTags().getTagName().addAll(tagsName);
        }
    }

    private List<String> getXMLTagsRepresentation(final DomainElement de) {
        return de.getCategories().stream()
            .map(Tag::getName)
            .collect(Collectors.toList());
    }

    /**
     * Only called when the element has a region version, so regionVersion is non-null here.
     */
    private void addRegionVersion(final DomainElement domainElement,
                                  final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        RegionVersion regionVersion = domainElement.getRegionVersion();
        xmlElement.setRegionCode(regionVersion.getRegionCode());
        xmlElement.setVersionNumber(regionVersion.getNumber());
    }

    private pl.dormezo.mpp.imports.xml.domain.DomainElement fillBasicData(final String profileCode,
                                                                          final DomainElement domainElement) {
        pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement = new pl.dormezo.mpp.imports.xml.domain.DomainElement();
        xmlElement.setProfile(profileCode);
        xmlElement.setCode(domainElement.getCode());
        xmlElement.setName(domainElement.getName());
        xmlElement.setDescription(domainElement.getDescription());
        xmlElement.setCollectionCode(domainElement.getCollection().getCode());
        xmlElement.setCollectionTypeCode(domainElement.getCollection().getCollectionType().getCode());
        return xmlElement;
    }

    /**
     * The parent id is cleared even when no parent is found; such an element is not placed under
     * any element, so it is left out of the returned tree. Re-sorting after each add keeps the
     * children list ordered at every step.
     */
    private void addElementToParent(final pl.dormezo.mpp.imports.xml.domain.DomainElement parentElement,
                                    final pl.dormezo.mpp.imports.xml.domain.DomainElement element) {
        element.setParentId(null);
        if (parentElement == null) return;
        if (parentElement.getChildren() == null) {
            parentElement.setChildren(new ChildElement());
        }
        List<pl.dormezo.mpp.imports.xml.domain.DomainElement> children = parentElement.getChildren().getChildElement();
        children.add(element);
        children.sort(xmlElementComparator);
    }

    /**
     * Redirects a parent to its copy when one exists. For example, if element 7 has copyFromId 3,
     * a child with parentId 3 resolves to 7 and is attached under the copy.
     */
    private int getParentId(final Map<Integer, Integer> modifiedParent,
                            final pl.dormezo.mpp.imports.xml.domain.DomainElement element) {
        int parentId = element.getParentId().intValue();
        if (modifiedParent.containsKey(parentId)) {
            parentId = modifiedParent.get(parentId);
        }
        return parentId;
    }

    /**
     * Only roots are returned; every other element reaches the output only through its parent's
     * children.
     */
    private DomainElements wrapRootElements(final Map<Integer,
        pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements) {
        DomainElements resultElements = new DomainElements();
        resultElements.getDomainElement().addAll(rootElements.values());
        resultElements.getDomainElement().sort(xmlElementComparator);
        return resultElements;
    }

    /**
     * Root ids are checked first, then non-root ids; an id in neither map yields null, which
     * addElementToParent treats as "no parent".
     */
    private pl.dormezo.mpp.imports.xml.domain.DomainElement getParentElement(
        final Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements,
        final Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> result, final int parentId) {
        if (rootElements.containsKey(parentId)) {
            return rootElements.get(parentId);
        } else {
            return result.get(parentId);
        }
    }

    /**
     * Walks the parent chain up to the topmost ancestor and returns its code. For a chain A -> B
     * -> C starting at C, it returns the code of A; an element with no parent returns its own
     * code.
     */
    private String getRootCode(final DomainElement de) {
        String rootCode = de.getCode();
        DomainElement parent = de.getParent();
        while (parent != null) {
            rootCode = parent.getCode();
            parent = parent.getParent();
        }
        return rootCode;
    }

    /**
     * Keeps only the roots whose code equals rootCodeToLeft. Keys are collected first and removed
     * afterwards, so the map is not changed while it is being streamed.
     */
    private void removeRootElements(final Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements,
                                    final String rootCodeToLeft) {
        List<Integer> rootToDelete = rootElements.entrySet().stream()
            .filter(element -> !element.getValue().getCode().equals(rootCodeToLeft))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        for (Integer rootId : rootToDelete) {
            rootElements.remove(rootId);
        }
    }

    /**
     * Looks up this element's references in the prebuilt map, so the full reference list is not
     * scanned for each element. The References node is created only when at least one reference
     * exists, and the list is then sorted by path.
     */
    private void addReferences(final int elementId, final Map<Integer, List<DomainReference>> referencesByElementId,
                               final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        List<DomainReference> elementRef = referencesByElementId.get(elementId);
        if (elementRef != null) {
            for (DomainReference ref : elementRef) {
                Reference xmlRef = convertReference(ref);
                if (xmlElement.getReferences() == null) {
                    xmlElement.setReferences(new References());
                }
                xmlElement.getReferences().getReference().add(xmlRef);
            }
        }
        if (xmlElement.getReferences() != null)
            xmlElement.getReferences().getReference().sort(Comparator.comparing(Reference::getPath));
    }

    private Reference convertReference(final DomainReference ref) {
        Reference xmlRef = new Reference();
        xmlRef.setCollectionCode(ref.getCollection().getCode());
        xmlRef.setCollectionTypeCode(ref.getCollection().getCollectionType().getCode());
        xmlRef.setPath(ref.getElementPath());
        return xmlRef;
    }

    /**
     * Groups references by the id of their parent element. Each reference goes into exactly one
     * list, so an element id maps to all of its references in load order.
     */
    private Map<Integer, List<DomainReference>> groupByElementId(final List<DomainReference> references) {
        Map<Integer, List<DomainReference>> result = new HashMap<>();
        for (DomainReference dto : references) {
            List<DomainReference> resultRef = result.computeIfAbsent(dto.getParent().getId(), k -> new ArrayList<>());
            resultRef.add(dto);
        }
        return result;
    }

    /**
     * True only for a PRODUCT-nature element whose id equals the requested product id; such an
     * element decides which root is kept.
     */
    private boolean isProductToExport(final Integer productId, final int id
        , final TypeNature typeNature) {
        return productId != null && typeNature == TypeNature.PRODUCT
            && id == productId.intValue();
    }

    /**
     * With a product id, every PRODUCT element except the requested one is skipped. For example,
     * with productId 5, PRODUCT id 5 is kept, PRODUCT id 6 is skipped, and non-product elements
     * are always kept.
     */
    private boolean isExcludedFromExport(final Integer productId, final int id
        , final TypeNature typeNature) {
        if (productId != null && typeNature == TypeNature.PRODUCT) {
            return id != productId.intValue();
        }
        return false;
    }

    /**
     * Matched extra attributes are removed from the passed-in list through the iterator. This is
     * why each attribute is used for at most one element and later calls scan fewer entries.
     */
    private void addExtraAttr(final int id, final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                              final List<DomainElementExtraAttr> extraAttrs) {
        Iterator<DomainElementExtraAttr> it = extraAttrs.iterator();
        while (it.hasNext()) {
            DomainElementExtraAttr attr = it.next();
            if (attr.getDomainElement().getId() == id) {
                DomainExtraAttribute xmlAttr = convertExtraAttribute(xmlElement, attr);
                // The DomainExtraAttrs container exists here because convertExtraAttribute creates
                // it before returning.
                xmlElement.getDomainExtraAttrs().getDomainExtraAttr().add(xmlAttr);
                it.remove();
            }
        }
        if (xmlElement.getDomainExtraAttrs() != null)
            xmlElement.getDomainExtraAttrs().getDomainExtraAttr().sort(Comparator.comparing(DomainExtraAttribute::getCode));
    }

    /**
     * Besides converting, this method creates the element's DomainExtraAttributes container when
     * it is missing, which addExtraAttr relies on just after the call. The ref type is copied only
     * when set, by mapping the enum's string form onto AttributeValueType.
     */
    private DomainExtraAttribute convertExtraAttribute(final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                       final DomainElementExtraAttr attr) {
        DomainExtraAttribute xmlAttr = new DomainExtraAttribute();
        xmlAttr.setCode(attr.getCode());
        xmlAttr.setName(attr.getName());
        xmlAttr.setDescription(attr.getDescription());
        xmlAttr.setAttrType(attr.getAttrType());
        xmlAttr.setAttrValue(attr.getAttrValue());
        DomainObjectTypeAttributeValueType refType = attr.getRefType();
        if (refType != null) {
            xmlAttr.setRefType(AttributeValueType.valueOf(refType.toString()));
        }
        if (xmlElement.getDomainExtraAttrs() == null) {
            xmlElement.setDomainExtraAttrs(new DomainExtraAttributes());
        }
        return xmlAttr;
    }

    /**
     * Works like addExtraAttr. It removes matched attributes from the shared list and sorts the
     * element's attributes by attribute code once all matches are added.
     */
    private void addAttributes(final Integer id, final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                               final List<DomainElementAttribute> attributes) {
        Iterator<DomainElementAttribute> it = attributes.iterator();
        while (it.hasNext()) {
            DomainElementAttribute attr = it.next();
            if (attr.getDomainElement().getId() == id.intValue()) {
                DomainAttribute xmlAttr = convertDomainAttribute(xmlElement, attr);
                xmlElement.getDomainAttributes().getDomainAttribute().add(xmlAttr);
                it.remove();
            }
        }
        if (xmlElement.getDomainAttributes() != null)
            xmlElement.getDomainAttributes().getDomainAttribute().sort(Comparator.comparing(DomainAttribute::getAttributeCode));
    }

    /**
     * Creates the DomainAttributes container on the XML element if it is missing, so the caller
     * can append at once. The ref type is converted through its enum name, so a null ref type
     * would fail here.
     */
    private DomainAttribute convertDomainAttribute(final pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                   final DomainElementAttribute attr) {
        DomainAttribute xmlAttr = new DomainAttribute();
        xmlAttr.setAttributeCode(attr.getTypeAttribute().getCode());
        xmlAttr.setRefName(attr.getRefName());
        xmlAttr.setRefType(AttributeValueType.fromValue(attr.getRefType().name()));
        if (xmlElement.getDomainAttributes() == null) {
            xmlElement.setDomainAttributes(new DomainAttributes());
        }
        return xmlAttr;
    }

    /**
     * The id is read once per export and passed to each session-aware DAO query.
     */
    private Integer getSessionToCondition() {
        return workSessionService.getWorkSessionId();
    }

    /**
     * All collaborators are passed in through the constructor.
     */
    public DomainElementExporter(final RegionService regionService,
                                 final DomainElementDao domainElementDao,
                                 final DomainReferenceDao domainReferenceDao,
                                 final WorkSessionService workSessionService,
                                 final DomainElementAttributeDao domainElementAttributeDao,
                                 final DomainElementExtraAttrDao domainElementExtraAttrDao) {
        this.regionService = regionService;
        this.domainElementDao = domainElementDao;
        this.domainReferenceDao = domainReferenceDao;
        this.workSessionService = workSessionService;
        this.domainElementAttributeDao = domainElementAttributeDao;
        this.domainElementExtraAttrDao = domainElementExtraAttrDao;
    }
}
