/*
 * Exports a profile's domain definition to XML-bound objects and imports such a definition back.
 * The definition holds types with their collections and attributes, plus a tree of elements with
 * attributes, extra attributes, references and region versions. Export reads flat lists through
 * the DAOs and builds a nested tree, moving children of copied elements onto the copy and, when a
 * product id is given, keeping only that product's root. Import first dry-runs the type import to
 * find type attributes to archive, then imports types and walks the XML element tree level by
 * level. At each level it matches existing elements, saves only changed ones and, if deleteUnused
 * is set, removes unmatched ones. DomainImportStatus counters record the outcome and also serve as
 * the change detector.
 */
package pl.dormezo.mpp.mp.service.domain;

import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.domain.DomainElementAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainElementExtraAttrDao;
import pl.dormezo.mpp.dao.domain.DomainReferenceDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.imports.AbstractImportStatus;
import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.domain.xml.ElementImportParameters;
import pl.dormezo.mpp.imports.xml.domain.AttributeType;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.ChildElement;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Spring singleton bean; its only mutable field is the shared comparator, and all import and
 * export state is passed through method arguments, ImportParameters and the status object.
 */
@Service
public class DomainExpImpServiceImpl implements DomainExpImpService {
    private static final Logger log = LoggerFactory.getLogger(DomainExpImpServiceImpl.class);

    @Autowired
    private DomainElementDao deDao;
    @Autowired
    private DomainElementAttributeDao deaDao;
    @Autowired
    private DomainElementExtraAttrDao deeaDao;
    @Autowired
    private DomainTypeDao dtDao;
    @Autowired
    private DomainTypeCollectionDao dtcDao;
    @Autowired
    private DomainTypeAttributeDao dtaDao;
    @Autowired
    private DomainReferenceDao drDao;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private DomainElementService elementService;
    @Autowired
    private DomainTypeService typeService;

    /**
     * Orders root lists and sibling lists on export, so the output order does not depend on the
     * iteration order of the HashMaps used to collect the elements.
     */
    private CodeAndCollectionCodeComparator xmlElementComparator = new CodeAndCollectionCodeComparator();

    /**
     * Exports all elements of a profile as a forest of nested XML elements, optionally limited to
     * one product. Element, attribute and extra-attribute queries take the current work session
     * id, and the element query also takes the current user's active region versions. References
     * are loaded by profile only.
     */
    @Override
    @Transactional(readOnly = true)
    public DomainElements findAllElements(String profile, Integer productId, String currentProfileCode) {
        Integer sessionId = getSessionToCondition();
        List<DomainElement> elements = deDao.findAllInProfile(profile, sessionId, regionService.getUserActiveVersionEntities(LoginHelper.getCurrentUserName()));
        List<DomainReference> references = drDao.findAllInProfile(profile);
        List<DomainElementAttribute> attributes = deaDao.findAllInProfile(profile, sessionId);
        List<DomainElementExtraAttr> extraAttrs = deeaDao.findAllInProfile(profile, sessionId);

        // Elements without a parent, keyed by element id; these become the top-level entries of
        // the result.
        Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements = new HashMap<>();
        // Elements with a parent, keyed by element id, still flat; they are attached to their
        // parents after the loop.
        Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> result = new HashMap<>();
        // Maps the id an element was copied from to the copy's own id, so children that point at
        // the original can be placed under the copy instead.
        Map<Integer, Integer> modifiedParent = new HashMap<>();
        // References are grouped once up front so each element can look up its own references
        // without rescanning the full list.
        Map<Integer, List<DomainReference>> referencesByElementId = groupByElementId(references);

        // Code of the root that contains the exported product; stays null when no element matches
        // the product id, or when no product id is given.
        String rootCodeToLeft = null;
        for (DomainElement de : elements) {
            // With a product id, every PRODUCT-natured element except the requested one is
            // skipped, together with its own attributes and references. Its descendants are not
            // filtered here; they can only be attached later if their parent made it into one of
            // the two maps.
            if (isExcludedFromExport(productId, de.getId(), de.getCollection().getCollectionType().getTypeNature())) {
                continue;
            }
            // Records which top-level tree holds the requested product by walking up to its root;
            // if several elements matched, the last one processed would win.
            if (isProductToExport(productId, de.getId(), de.getCollection().getCollectionType().getTypeNature())) {
                rootCodeToLeft = getRootCode(de);
            }
            // Attributes and extra attributes are consumed from the shared lists, so each loaded
            // attribute row ends up on at most one XML element.
            pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement = fillBasicData(profile, de);
            addAttributes(de.getId(), xmlElement, attributes);
            addExtraAttr(de.getId(), xmlElement, extraAttrs);
            if (de.getRegionVersion() != null) {
                addRegionVersion(de, xmlElement);
            }

            // Parentless elements go straight to the roots map; the others keep their parent id
            // temporarily so the second pass can find their parent.
            if (de.getParent() == null) {
                rootElements.put(de.getId(), xmlElement);
            } else {
                xmlElement.setParentId(BigInteger.valueOf(de.getParent().getId()));
                result.put(de.getId(), xmlElement);
            }
            // Example: element 40 copied from 17 gives modifiedParent {17 -> 40}, and a child
            // whose parent id is 17 is later attached under 40.
            if (de.getCopyFromId() != null) {
                modifiedParent.put(de.getCopyFromId(), de.getId());
            }
            addReferences(de.getId(), referencesByElementId, xmlElement);
        }
        // Keeps only the root whose code equals rootCodeToLeft. If no product matched, that code
        // is null, every root is dropped and the export is empty.
        if (productId != null) {
            removeRootElements(rootElements, rootCodeToLeft);
        }
        // Second pass: links each non-root element into its parent's children. Because XML objects
        // are shared by reference, grandchildren attach correctly whatever order the HashMap
        // yields.
        for (Map.Entry<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> element : result.entrySet()) {
            pl.dormezo.mpp.imports.xml.domain.DomainElement domainElement = element.getValue();
            // Redirects the parent id to a copy when the parent was copied.
            int parentId = getParentId(modifiedParent, domainElement);
            pl.dormezo.mpp.imports.xml.domain.DomainElement parentElement = getParentElement(rootElements, result, parentId);

            // If the parent is not in either map, for example because it was excluded as another
            // product, the element is dropped from the output.
            addElementToParent(parentElement, domainElement);
        }
        // Only roots are returned; every other element is reachable through the children lists.
        return wrapRootElements(rootElements);
    }

    /**
     * Copies the region code and version number so the import can resolve the same region version
     * again.
     */
    private void addRegionVersion(DomainElement domainElement, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        RegionVersion regionVersion = domainElement.getRegionVersion();
        xmlElement.setRegionCode(regionVersion.getRegionCode());
        xmlElement.setVersionNumber(regionVersion.getNumber());
    }

    /**
     * Builds the XML element with the identifying fields only: profile, code, name, collection
     * code and collection type code. Attributes, references, region data and children are added by
     * separate steps.
     */
    private pl.dormezo.mpp.imports.xml.domain.DomainElement fillBasicData(String profileCode, DomainElement domainElement) {
        pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement = new pl.dormezo.mpp.imports.xml.domain.DomainElement();
        xmlElement.setProfile(profileCode);
        xmlElement.setCode(domainElement.getCode());
        xmlElement.setName(domainElement.getName());
        xmlElement.setCollectionCode(domainElement.getCollection().getCode());
        xmlElement.setCollectionTypeCode(domainElement.getCollection().getCollectionType().getCode());
        return xmlElement;
    }

    /**
     * Attaches a child to its parent's children list, creating the ChildElement container on first
     * use.
     */
    private void addElementToParent(pl.dormezo.mpp.imports.xml.domain.DomainElement parentElement, pl.dormezo.mpp.imports.xml.domain.DomainElement element) {
        // The parent id is only a helper for linking; it is cleared so the XML expresses
        // parenthood through nesting alone. It is cleared even when no parent is found.
        element.setParentId(null);
        if (parentElement == null) {
            return;
        }
        if (parentElement.getChildren() == null) {
            parentElement.setChildren(new ChildElement());
        }
        List<pl.dormezo.mpp.imports.xml.domain.DomainElement> children = parentElement.getChildren().getChildElement();
        children.add(element);
        // The list is re-sorted after every insertion, so it is in comparator order whatever order
        // the children arrive in.
        children.sort(xmlElementComparator);
    }

    /**
     * Returns the element's stored parent id, or the id of the copy when the parent appears as a
     * key in modifiedParent. Only one level of copy is followed.
     */
    private int getParentId(Map<Integer, Integer> modifiedParent, pl.dormezo.mpp.imports.xml.domain.DomainElement element) {
        int parentId = element.getParentId().intValue();
        if (modifiedParent.containsKey(parentId)) {
            parentId = modifiedParent.get(parentId);
        }
        return parentId;
    }

    /**
     * Wraps the remaining roots in DomainElements, sorted with the same comparator used for
     * children.
     */
    private DomainElements wrapRootElements(Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements) {
        DomainElements resultElements = new DomainElements();
        resultElements.getDomainElement().addAll(rootElements.values());
        resultElements.getDomainElement().sort(xmlElementComparator);
        return resultElements;
    }

    /**
     * Looks in the roots first and then in the non-root map, and returns null when the parent is
     * in neither.
     */
    private pl.dormezo.mpp.imports.xml.domain.DomainElement getParentElement(Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements, Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> result, int parentId) {
        if (rootElements.containsKey(parentId)) {
            return rootElements.get(parentId);
        } else {
            return result.get(parentId);
        }
    }

    /**
     * Walks parent links to the top and returns that element's code, or the element's own code if
     * it has no parent.
     */
    private String getRootCode(DomainElement de) {
        String rootCode = de.getCode();
        DomainElement parent = de.getParent();
        while (parent != null) {
            rootCode = parent.getCode();
            parent = parent.getParent();
        }
        return rootCode;
    }

    /**
     * Collects the keys first and removes them afterwards, so the map is not changed while the
     * stream iterates over its entry set.
     */
    private void removeRootElements(Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements, String rootCodeToLeft) {
        List<Integer> rootToDelete = rootElements.entrySet().stream()
                .filter(element -> !element.getValue().getCode().equals(rootCodeToLeft))
                .map(Map.Entry::getKey)
                .collect(
                        Collectors.toList());
        for (Integer rootId : rootToDelete) {
            rootElements.remove(rootId);
        }
    }

    /**
     * Converts the element's references and sorts them by path. The References container is
     * created only when at least one reference exists, so elements without references export none.
     */
    private void addReferences(int elementId, Map<Integer, List<DomainReference>> referencesByElementId, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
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
        // Sorting by path keeps reference order stable between exports.
        if (xmlElement.getReferences() != null) {
            xmlElement.getReferences().getReference().sort(Comparator.comparing(Reference::getPath));
        }
    }

    /**
     * A reference is exported as the target collection code, that collection's type code, and the
     * element path.
     */
    private Reference convertReference(DomainReference ref) {
        Reference xmlRef = new Reference();
        xmlRef.setCollectionCode(ref.getCollection().getCode());
        xmlRef.setCollectionTypeCode(ref.getCollection().getCollectionType().getCode());
        xmlRef.setPath(ref.getElementPath());
        return xmlRef;
    }

    /**
     * Groups references by the id of their parent (the owning element); insertion order within
     * each group follows the DAO result.
     */
    private Map<Integer, List<DomainReference>> groupByElementId(List<DomainReference> references) {
        Map<Integer, List<DomainReference>> result = new HashMap<>();
        for (DomainReference dto : references) {
            List<DomainReference> resultRef = result.computeIfAbsent(dto.getParent().getId(), k -> new ArrayList<>());
            resultRef.add(dto);
        }
        return result;
    }

    /**
     * True only for the PRODUCT-natured element whose id equals the requested product id; always
     * false when no product id is given.
     */
    private boolean isProductToExport(Integer productId, int id, TypeNature typeNature) {
        return productId != null && typeNature == TypeNature.PRODUCT && id == productId;
    }

    /**
     * Excludes PRODUCT-natured elements other than the requested product. Elements with no type
     * nature, or when no product id is given, are never excluded.
     */
    private boolean isExcludedFromExport(Integer productId, int id, TypeNature typeNature) {
        if (productId != null && typeNature != null) {
            return typeNature == TypeNature.PRODUCT ? id != productId : false;
        }
        return false;
    }

    /**
     * Moves matching extra attributes from the shared list onto the element and sorts them by
     * code.
     */
    private void addExtraAttr(int id, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, List<DomainElementExtraAttr> extraAttrs) {
        Iterator<DomainElementExtraAttr> it = extraAttrs.iterator();
        while (it.hasNext()) {
            DomainElementExtraAttr attr = it.next();
            // Matched entries are removed through the iterator, so later elements scan a shorter
            // list; the list passed in must therefore be modifiable.
            if (attr.getDomainElement().getId() == id) {
                DomainExtraAttribute xmlAttr = convertExtraAttribute(xmlElement, attr);
                // Relies on convertExtraAttribute having created the DomainExtraAttrs container
                // just before this call.
                xmlElement.getDomainExtraAttrs().getDomainExtraAttr().add(xmlAttr);
                it.remove();
            }
        }
        if (xmlElement.getDomainExtraAttrs() != null) {
            xmlElement.getDomainExtraAttrs().getDomainExtraAttr().sort(Comparator.comparing(DomainExtraAttribute::getCode));
        }
    }

    /**
     * Maps code, name, type and value directly; refType is translated by enum name and left unset
     * when absent. It also creates the parent's container as a side effect.
     */
    private DomainExtraAttribute convertExtraAttribute(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, DomainElementExtraAttr attr) {
        DomainExtraAttribute xmlAttr = new DomainExtraAttribute();
        xmlAttr.setCode(attr.getCode());
        xmlAttr.setName(attr.getName());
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
     * Same consume-and-sort scheme as addExtraAttr, for typed element attributes sorted by
     * attribute code; the container is created inside convertDomainAttribute before the add.
     */
    private void addAttributes(Integer id, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, List<DomainElementAttribute> attributes) {
        Iterator<DomainElementAttribute> it = attributes.iterator();
        while (it.hasNext()) {
            DomainElementAttribute attr = it.next();
            if (attr.getDomainElement().getId() == id) {
                DomainAttribute xmlAttr = convertDomainAttribute(xmlElement, attr);
                xmlElement.getDomainAttributes().getDomainAttribute().add(xmlAttr);
                it.remove();
            }
        }
        if (xmlElement.getDomainAttributes() != null) {
            xmlElement.getDomainAttributes().getDomainAttribute().sort(Comparator.comparing(DomainAttribute::getAttributeCode));
        }
    }

    /**
     * The attribute code comes from the type attribute the value belongs to, and refType is
     * translated by its enum name.
     */
    private DomainAttribute convertDomainAttribute(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, DomainElementAttribute attr) {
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
     * Work session id used to scope the export queries to the current session.
     */
    private Integer getSessionToCondition() {
        return workSessionService.getWorkSessionId();
    }

    /**
     * Exports all types of a profile with their collections and attributes. Collections and type
     * attributes keep the order in which the DAOs return them; unlike element data they are not
     * sorted.
     */
    @Override
    @Transactional(readOnly = true)
    public DomainTypes findTypes(String profile) {
        List<DomainTypeDto> types = dtDao.findAllByProfile(profile);
        List<DomainTypeCollection> collections = dtcDao.findCollectionInProfile(profile);
        List<DomainTypeAttribute> attributes = dtaDao.findAttributesInProfile(profile);

        List<DomainType> result = new ArrayList<>();
        // Each type scans the full collection and attribute lists, keeping those whose owner type
        // id matches; nothing is consumed, so the cost grows with types times entries.
        for (DomainTypeDto type : types) {
            DomainType xmlType = convertBasicTypeData(profile, type);
            addCollections(type.getId(), xmlType, collections);
            addAttributes(type.getId(), xmlType, attributes);
            result.add(xmlType);
        }

        DomainTypes typesResult = new DomainTypes();
        typesResult.getDomainType().addAll(result);
        return typesResult;
    }

    /**
     * Copies the basic type fields; the type nature is translated by enum name and omitted when
     * null.
     */
    private DomainType convertBasicTypeData(String profileCode, DomainTypeDto type) {
        DomainType xmlType = new DomainType();
        xmlType.setProfile(profileCode);
        xmlType.setCode(type.getCode());
        xmlType.setName(type.getName());
        xmlType.setRootType(type.isRootType());
        if (type.getTypeNature() != null) {
            xmlType.setTypeNature(pl.dormezo.mpp.imports.xml.domain.TypeNature.fromValue(type.getTypeNature().name()));
        }
        return xmlType;
    }

    /**
     * Adds every type attribute owned by the type. Containers are created lazily, so a type
     * without attributes exports no TypeAttributes element.
     */
    private void addAttributes(Integer id, DomainType xmlType, List<DomainTypeAttribute> attributes) {
        for (DomainTypeAttribute attr : attributes) {
            if (attr.getType().getId() == id) {
                pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr = new pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute();
                xmlAttr.setCode(attr.getCode());
                xmlAttr.setName(attr.getName());
                xmlAttr.setAttributeType(AttributeType.fromValue(attr.getAttrtype().name()));
                xmlAttr.setGroupOrder(attr.getGroupOrder());
                xmlAttr.setGroupName(attr.getGroupName());
                xmlAttr.setOrder(attr.getAttrOrder());
                // Default reference name and type are exported as a pair, and only when a default
                // reference type exists.
                if (attr.getDefaultRefType() != null) {
                    xmlAttr.setDefaultRefName(attr.getDefaultRefName());
                    xmlAttr.setDefaultRefType(AttributeValueType.fromValue(attr.getDefaultRefType().name()));
                }
                if (xmlType.getTypeAttributes() == null) {
                    xmlType.setTypeAttributes(new DomainTypeAttributes());
                }
                xmlType.getTypeAttributes().getTypeAttribute().add(xmlAttr);
            }
        }
    }

    /**
     * Adds every collection owned by the type, including its multiple and visible flags, order and
     * collection type code, again with a lazily created container.
     */
    private void addCollections(Integer id, DomainType xmlType, List<DomainTypeCollection> collections) {
        for (DomainTypeCollection collection : collections) {
            if (collection.getType().getId() == id) {
                pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCol = new pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection();
                xmlCol.setCode(collection.getCode());
                xmlCol.setName(collection.getName());
                xmlCol.setMultiple(collection.isMultiple());
                xmlCol.setVisible(collection.isVisible());
                xmlCol.setOrder(collection.getCollOrder());
                xmlCol.setCollectionTypeCode(collection.getCollectionType().getCode());
                if (xmlType.getTypeCollections() == null) {
                    xmlType.setTypeCollections(new DomainTypeCollections());
                }
                xmlType.getTypeCollections().getTypeCollection().add(xmlCol);
            }
        }
    }

    /**
     * Import entry point. The order matters: the dry run must see the database before the real
     * type import changes it, and element import needs the imported types and collections.
     * Archiving of unused type attributes runs last, after the elements that may use them have
     * been updated.
     */
    @Override
    public DomainImportStatus importDomain(DomainDefinition domainDefinition, ImportConfiguration importConfiguration, int howMany) {
        String profileCode = importConfiguration.getProfileCode();
        DomainImportStatus status = new DomainImportStatus();
        boolean deleteUnused = importConfiguration.isDeleteUnused();
        boolean onlyDefinition = importConfiguration.isOnlyDefinition();
        ProgressListener progressListener = importConfiguration.getProgressListener();

        // Returns the ids of type attributes that the import would leave unused, or throws
        // ImportException when removal is needed while elements are open in a session.
        List<Integer> attributeIdsToRemove = getDefinitionToRemovePosition(domainDefinition, deleteUnused, onlyDefinition, profileCode, status);

        // Real type import, reporting progress; the last argument leaves the entity manager
        // uncleared.
        importTypes(domainDefinition.getDomainTypes().getDomainType(), profileCode, status, progressListener, howMany, false);
        // With onlyDefinition set, elements are left untouched and no type attributes are
        // archived.
        if (!onlyDefinition) {
            // Collections and type attributes are loaded after the type import, so new ones from
            // this import can be resolved. The final flag is true when the XML was exported as a
            // single product.
            ElementImportParameters importParameters = new ElementImportParameters(
                    getCollections(profileCode), getTypeAttributes(profileCode), "/", "", deleteUnused, domainDefinition.getExportType() == ExportType.SINGLE_PRODUCT);
            // Starts at the top level with a null parent; the recursion descends through the XML
            // children.
            importDomainElements(domainDefinition.getDomainElements().getDomainElement(), profileCode, status, null,
                    importParameters, progressListener, howMany, importConfiguration.isSnapshotImport());
            optionallyDeleteDefinition(deleteUnused, attributeIdsToRemove, status);
        }
        return status;
    }

    /**
     * Finds type attributes to archive by running the type import with saveMode off on a throwaway
     * status, so the caller's status is not touched by the simulation. Yields an empty list unless
     * deleteUnused is on and onlyDefinition is off.
     */
    private List<Integer> getDefinitionToRemovePosition(DomainDefinition domainDefinition, boolean deleteUnused, boolean onlyDefinition, String profileCode, DomainImportStatus status) {
        List<Integer> attributeIdsToRemove = new ArrayList<>();
        if (!onlyDefinition && deleteUnused) {
            DomainImportStatus tmpStatus = new DomainImportStatus();
            tmpStatus.setSaveMode(false);
            attributeIdsToRemove = importTypes(domainDefinition.getDomainTypes().getDomainType(), profileCode, tmpStatus, null, 0, true);
            if (!attributeIdsToRemove.isEmpty()) {
                // The open-session check is made only when something would be removed, so imports
                // that do not change the definition proceed even with open sessions.
                if (elementService.areElementsInOpenSessionFor(profileCode)) {
                    return handleOpenSessionForbiddenAction(status);
                }
            }
        }
        return attributeIdsToRemove;
    }

    /**
     * Records the localized message under the DEFINITION key in the status and then throws, which
     * aborts the whole import before anything is written.
     */
    private List<Integer> handleOpenSessionForbiddenAction(DomainImportStatus status) {
        String removeUnusedMsg;
        log.warn("Import will change domain definition, but there are open sessions. Import is forbidden till any session is open!");
        removeUnusedMsg = Messages.message("domain.import.openSession.removeUnused.message");
        status.addMessage("DEFINITION", removeUnusedMsg);
        throw new ImportException(removeUnusedMsg);
    }

    /**
     * Archives the collected type attribute ids in batches and adds each batch size to the deleted
     * type-attribute count.
     */
    private void optionallyDeleteDefinition(boolean deleteUnused, List<Integer> attributesToRemove, DomainImportStatus status) {
        if (deleteUnused && !attributesToRemove.isEmpty()) {
            // Batches hold at most 999 ids; for example 2500 ids become batches of 999, 999 and
            // 502.
            List<List<Integer>> subLists = Lists.partition(attributesToRemove, 999);
            for (List<Integer> list : subLists) {
                typeService.archive(list);
                status.addDeletedTypesAttributes(list.size());
            }
        }
    }

    private Map<String, DomainTypeAttributeDto> getTypeAttributes(String profileCode) {
        return typeService.getAllAttributesByTypeIdAndCode(profileCode);
    }

    private Map<String, DomainTypeCollectionDto> getCollections(String profileCode) {
        return typeService.getAllTypeCollectionsByPath(profileCode);
    }

    /**
     * Imports one level of sibling elements under parent, then recurses into each element's XML
     * children. Existing children of parent are first loaded into importParameters. Every element
     * matched by the XML is taken out of that set, and whatever remains is treated as unused at
     * the end of the level.
     */
    private void importDomainElements(List<pl.dormezo.mpp.imports.xml.domain.DomainElement> domainElements, String profileCode, DomainImportStatus status, DomainElementDto parent,
                                      ElementImportParameters importParameters, ProgressListener listener, int howMany, boolean snapshotImport) {

        importParameters.setElements(findAllChildren(profileCode, parent));
        // Active version number per region code for the current user, used to decide which
        // regional variants count as in use or may be deleted.
        Map<String, String> regionCodeToActiveVersionMapping = getActiveVersions();

        for (pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement : domainElements) {
            if (listener != null) {
                listener.nextFile(xmlElement.getCode(), howMany);
            }
            status.incrementElement();
            // Finds the existing element that corresponds to this XML element, or null if it is
            // new.
            DomainElementDto element = getCurrentElement(importParameters, xmlElement);
            if (Objects.nonNull(element)) {
                // Removing the match from the candidate set protects it from deleteUnused at the
                // end of this level.
                removeFromImportParameters(element, importParameters, regionCodeToActiveVersionMapping, snapshotImport);
            }
            boolean newElement = element == null;
            // Throws ImportException when the existing element is regional but the XML element has
            // no region code.
            DomainElementDto elementDto = createBasicElementDto(profileCode, parent, element, xmlElement);
            final DomainTypeCollectionDto typeCollectionDto = importParameters.getCollection(xmlElement.getCollectionCode(), xmlElement.getCollectionTypeCode());

            // Each process step compares the XML with the existing element, updates status
            // counters, and returns the DTOs to save; a before/after change in the counter sums
            // marks that part as changed.
            ImportStats<DomainElementAttributeDto> attributeStats = processAttributes(status, element, xmlElement, importParameters);
            ImportStats<DomainElementExtraAttrDto> extraAttributeStats = processExtraAttributes(status, element, xmlElement);
            ImportStats<DomainReferenceDto> referenceStats = processReferences(status, element, xmlElement, importParameters);

            // The element is saved when it is new, its basic data differs, or any attribute, extra
            // attribute or reference part changed. Otherwise it only counts as unchanged.
            if (newElement || !DomainComparator.isEquals(element, xmlElement) || isDifferenceInImportStats(attributeStats, extraAttributeStats, referenceStats)) {
                elementDto.setCode(xmlElement.getCode());
                elementDto.setName(xmlElement.getName());
                elementDto.setCollectionId(typeCollectionDto.getId());
                if (StringUtils.isNotBlank(xmlElement.getRegionCode())) {
                    RegionVersionDto region = getRegionVersionDto(xmlElement);
                    elementDto.setRegionVersionId(region == null ? null : region.getId());
                }
                // Attribute and extra-attribute lists are put on the DTO only when they changed.
                if (attributeStats.isCountDifferent()) {
                    elementDto.setAttributes(attributeStats.elements);
                }
                if (extraAttributeStats.isCountDifferent()) {
                    elementDto.setExtraAttributes(extraAttributeStats.elements);
                }
                // Returns the saved element, which later steps and the child recursion use as the
                // parent; a new element is passed with a null current id.
                element = elementService.importCompleteElement(elementDto, getCurrentElementId(element), profileCode);
                // References are saved in a separate call after the element itself, using the
                // element just returned.
                if (referenceStats.isCountDifferent()) {
                    element = elementService.importReferences(referenceStats.elements, element, importParameters.isDeleteUnused());
                }
                status.incrementElementsChanged(newElement);
            } else {
                status.incrementElementTheSame();
            }
            // Called for saved and unchanged elements alike, since element is an existing or newly
            // saved DTO at this point.
            importParameters.setProductPath(element);
            // When the XML has children, the recursion matches and deletes at the child level.
            // When it has none, every existing child of the element is removed if deleteUnused is
            // on.
            if (xmlElement.getChildren() != null) {
                importDomainElements(xmlElement.getChildren().getChildElement(), profileCode, status, element,
                        importParameters.getParametersForChild(xmlElement.getCode(), xmlElement.getCollectionCode()), listener, howMany, snapshotImport);
            } else {
                deleteUnusedChild(profileCode, element, importParameters, status);
            }
        }
        // Runs after all siblings are processed, so only elements that no XML sibling matched are
        // candidates.
        deleteUnused(importParameters, status, regionCodeToActiveVersionMapping, snapshotImport);
    }

    private Integer getCurrentElementId(DomainElementDto element) {
        return Objects.isNull(element) ? null : element.getId();
    }

    /**
     * True when any of the three parts changed its counters during processing.
     */
    private boolean isDifferenceInImportStats(ImportStats<DomainElementAttributeDto> attributeStats,
                                              ImportStats<DomainElementExtraAttrDto> extraAttributeStats, ImportStats<DomainReferenceDto> referenceStats) {
        return attributeStats.isCountDifferent() || extraAttributeStats.isCountDifferent() || referenceStats.isCountDifferent();
    }

    /**
     * Wraps attribute processing between two readings of the attribute counters. For a new element
     * an empty DTO stands in, so every XML attribute counts as created.
     */
    private ImportStats<DomainElementAttributeDto> processAttributes(
            DomainImportStatus status, DomainElementDto element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, ElementImportParameters importParameters) {

        int attributeCountBeforeImport = countModifiedAttributes(status);
        List<DomainElementAttributeDto> attributes = processAttributes(
                element == null ? new DomainElementDto() : element, xmlElement, status, importParameters);
        int attributeCountAfterImport = countModifiedAttributes(status);
        return new ImportStats<>(attributeCountBeforeImport, attributeCountAfterImport, attributes);
    }

    /**
     * Sum of created, modified and deleted element-attribute counters; its change across
     * processing signals an attribute change.
     */
    private int countModifiedAttributes(DomainImportStatus status) {
        return status.getHowManyElementsAttributeCreated()
                + status.getHowManyElementsAttributeModified()
                + status.getHowManyElementsAttributeDeleted();
    }

    private ImportStats<DomainElementExtraAttrDto> processExtraAttributes(DomainImportStatus status, DomainElementDto element,
                                                                          pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {

        int extraAttributesBeforeImport = countModifiedExtraAttributes(status);
        List<DomainElementExtraAttrDto> extraAttributes = processExtraAttributes(element == null ? new DomainElementDto() : element, xmlElement, status);
        int extraAttributeAfterImport = countModifiedExtraAttributes(status);
        return new ImportStats<>(extraAttributesBeforeImport, extraAttributeAfterImport, extraAttributes);
    }

    /**
     * Same before/after wrapping for references, with an empty DTO standing in for a new element.
     */
    private ImportStats<DomainReferenceDto> processReferences(DomainImportStatus status, DomainElementDto element,
                                                              pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, ElementImportParameters importParameters) {

        int referencesCountBeforeImport = countModifiedReferences(status);
        List<DomainReferenceDto> references = processReferences(
                element == null ? new DomainElementDto() : element, xmlElement, status, importParameters);
        int referencesCountAfterImport = countModifiedReferences(status);
        return new ImportStats<>(referencesCountBeforeImport, referencesCountAfterImport, references);
    }

    /**
     * Reference change measure: created plus total-minus-unchanged plus modified plus deleted. A
     * reference that matched unchanged raises the total and the unchanged count together, so it
     * leaves the sum as it was.
     */
    private int countModifiedReferences(DomainImportStatus status) {
        return status.getHowManyElementsReferenceCreated()
                + (status.getHowManyElementsReference() - status.getHowManyElementsReferenceTheSame())
                + status.getHowManyElementsReferenceModified()
                + status.getHowManyElementsReferenceDeleted(true);
    }

    /**
     * Sum of created, modified and deleted extra-attribute counters.
     */
    private int countModifiedExtraAttributes(DomainImportStatus status) {
        return status.getHowManyElementsExtraAttrCreated()
                + status.getHowManyElementsExtraAttrModified()
                + status.getHowManyElementsExtraAttrDeleted();
    }

    /**
     * Builds the DTO to save, with profile, parent id (null at top level) and collection code from
     * the XML. Code, name and other fields are filled in only if the element turns out to need
     * saving.
     */
    private DomainElementDto createBasicElementDto(String profileCode, DomainElementDto parent, DomainElementDto element,
                                                   pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        DomainElementDto dto = createElementDto(element, xmlElement);
        dto.setProfileCode(profileCode);
        dto.setParentId(parent == null ? null : parent.getId());
        dto.setCollectionCode(xmlElement.getCollectionCode());
        return dto;
    }

    /**
     * New elements get id -1. Existing ones keep their id and head flag, and a regional element
     * may not lose its region through the import.
     */
    private DomainElementDto createElementDto(DomainElementDto element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        DomainElementDto dto;
        if (element == null) {
            dto = new DomainElementDto();
            dto.setId(-1);
        } else {
            dto = new DomainElementDto();
            dto.setId(element.getId());
            dto.setHead(element.isHead());
            if (element.getRegionNumber() != null && StringUtils.isBlank(xmlElement.getRegionCode())) {
                throw new ImportException(Messages.message("domain.import.detach.message", xmlElement.getCode()));
            }
        }
        return dto;
    }

    /**
     * Collectors.toMap throws IllegalStateException if the user has two active versions for the
     * same region code.
     */
    private Map<String, String> getActiveVersions() {
        return regionService.getUserActiveVersions(LoginHelper.getCurrentUserName()).stream().collect(Collectors.toMap(RegionVersionDto::getRegionCode, RegionVersionDto::getNumber));
    }

    /**
     * Metoda usuwająca istniejący element z parametrów importu (aby nie został usunięty jako nieużywany);
     * dla elementu regionalnego spoza aktywnej wersji usuwa też jego odpowiednik z aktywnej wersji
     */
    private void removeFromImportParameters(DomainElementDto element, ElementImportParameters importParameters,
                                            Map<String, String> regionCodeToActiveVersionMapping, boolean snapshotImport) {
        // Global elements are removed from the candidate set by code and collection; regional ones
        // by code, collection and version number.
        if (isGlobalElement(element)) {
            importParameters.removeElement(element.getCode(), element.getCollectionCode());
        } else {
            importParameters.removeElement(element.getCode(), element.getCollectionCode(), element.getRegionNumber());
            String activeVersionNumber = regionCodeToActiveVersionMapping.get(element.getRegionCode());
            // Outside snapshot import, matching a non-active version of a regional element also
            // protects the active-version variant from deletion; for example, matching version 2
            // while 3 is active also removes version 3 from the candidates.
            if (!snapshotImport && !isElementAttachedToActiveVersion(activeVersionNumber, element.getRegionNumber())) {
                importParameters.removeElement(element.getCode(), element.getCollectionCode(), activeVersionNumber);
            }
        }
    }

    /**
     * Null-safe string equality, so a null active version only matches a null version number.
     */
    private boolean isElementAttachedToActiveVersion(String activeVersionNumber, String number) {
        return StringUtils.equals(activeVersionNumber, number);
    }

    private boolean isGlobalElement(DomainElementDto element) {
        return Objects.isNull(element.getRegionNumber());
    }

    /**
     * Lookup order: exact version match, or global match when the XML has no region; otherwise a
     * fallback chosen by getCurrentActiveElement.
     */
    private DomainElementDto getCurrentElement(ElementImportParameters importParameters, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        final String noRegionVersionIdentifier = "noVersion";
        Map<String, DomainElementDto> versionToElementMapping = createElementMapping(importParameters, xmlElement, noRegionVersionIdentifier);
        String elementIdentifier = getElementIdentifier(xmlElement, noRegionVersionIdentifier);
        if (versionToElementMapping.containsKey(elementIdentifier)) {
            return versionToElementMapping.get(elementIdentifier);
        }
        return getCurrentActiveElement(xmlElement, noRegionVersionIdentifier, versionToElementMapping);
    }

    /**
     * Maps version number, or the noVersion marker for global elements, to the existing elements
     * sharing the XML element's code and collection. Collectors.toMap throws IllegalStateException
     * if two of them share a key.
     */
    private Map<String, DomainElementDto> createElementMapping(ElementImportParameters importParameters,
                                                               pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                               String noRegionVersionIdentifier) {
        return importParameters.getElement(xmlElement.getCode(), xmlElement.getCollectionCode())
                .stream()
                .collect(Collectors.toMap(element -> isGlobalElement(element) ? noRegionVersionIdentifier : element.getRegionNumber(),
                        Function.identity()));
    }

    /**
     * XML elements without a region code look for the global variant; regional ones look for their
     * version number.
     */
    private String getElementIdentifier(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, String noRegionVersionIdentifier) {
        return StringUtils.isEmpty(xmlElement.getRegionCode()) ? noRegionVersionIdentifier : xmlElement.getVersionNumber();
    }

    /**
     * Fallbacks after no exact match. No region in the XML: use the active version of the
     * candidates' region, or null if there are no candidates. Region without version: use that
     * region's active version. Region with an unmatched version: use the global variant.
     */
    private DomainElementDto getCurrentActiveElement(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                     String noRegionVersionIdentifier, Map<String, DomainElementDto> versionToElementMapping) {
        if (StringUtils.isEmpty(xmlElement.getRegionCode())) {
            if (versionToElementMapping.isEmpty()) {
                return null;
            }
            // Reached only when no global candidate exists, so a non-empty map holds regional
            // elements and getRegionCode finds one.
            return versionToElementMapping.get(getActiveVersionNumber(getRegionCode(versionToElementMapping)));
        } else if (StringUtils.isEmpty(xmlElement.getVersionNumber())) {
            return versionToElementMapping.get(getActiveVersionNumber(xmlElement.getRegionCode()));
        }
        return versionToElementMapping.get(noRegionVersionIdentifier);
    }

    /**
     * Takes the region code of the first regional candidate; the elements under one code and
     * collection are treated as sharing a region.
     */
    private String getRegionCode(Map<String, DomainElementDto> versionToElementMapping) {
        return versionToElementMapping.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getValue().getRegionNumber()))
                .findFirst()
                .map(entry -> entry.getValue().getRegionCode())
                .orElseThrow(() -> new IllegalStateException("there are no elements attached to region"));
    }

    /**
     * Resolves the region's version through the region service, using the logged-in user's current
     * profile rather than the import profile.
     */
    private RegionVersionDto getActiveVersion(String regionCode) {
        return regionService.findVersionBy(regionCode, LoginHelper.getCurrentProfileCode());
    }

    private String getActiveVersionNumber(String regionCode) {
        RegionVersionDto activeVersion = getActiveVersion(regionCode);
        return activeVersion == null ? null : activeVersion.getNumber();
    }

    /**
     * With a version number the exact existing version is looked up; without one, the region
     * service picks the version for the region and profile. A null result leaves the element with
     * no region version id.
     */
    private RegionVersionDto getRegionVersionDto(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        RegionVersionDto region;
        if (StringUtils.isNotBlank(xmlElement.getVersionNumber())) {
            region = regionService.findExistingVersionBy(xmlElement.getProfile(), xmlElement.getRegionCode(), xmlElement.getVersionNumber());
        } else {
            region = regionService.findVersionBy(xmlElement.getRegionCode(), xmlElement.getProfile());
        }
        return region;
    }

    /**
     * Builds reference DTOs from the XML and records how many are new, unchanged or deleted.
     * Existing references are keyed as collectionId-path, for example collection 12 with path /a/b
     * gives 12-/a/b.
     */
    private List<DomainReferenceDto> processReferences(DomainElementDto element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                       DomainImportStatus status, ElementImportParameters importParameters) {
        // With no references in the XML, existing ones count as modified only when deleteUnused is
        // on. An empty list is returned either way.
        if (xmlElement.getReferences() == null) {
            if (!element.getReferences().isEmpty()) {
                status.addElementRefenceModified(importParameters.isDeleteUnused() ? element.getReferences().size() : 0);
            }
            return Collections.emptyList();
        }
        Map<String, DomainReferenceDto> elementReferences = createReferencesMapping(element);
        List<DomainReferenceDto> result = new ArrayList<>();
        int exist = 0;
        for (Reference xmlRef : xmlElement.getReferences().getReference()) {
            status.incrementElementsReference();
            // The target collection is resolved from both the owning element's collection and the
            // reference's collection codes.
            DomainTypeCollectionDto collection = importParameters.getCollection(xmlElement.getCollectionCode(), xmlElement.getCollectionTypeCode(), xmlRef.getCollectionCode(), xmlRef.getCollectionTypeCode());
            DomainReferenceDto ref = elementReferences.get(collection.getId() + "-" + xmlRef.getPath());
            if (ref != null) {
                exist++;
            }
            boolean newRef = (ref == null);
            DomainReferenceDto fromXML = createReferenceDto(xmlRef, collection);

            // Because the lookup key already includes the path, a reference found in the map has
            // the same path, so only references missing from the map count as changed.
            if (newRef || !StringUtils.equals(ref.getPath(), fromXML.getPath())) {
                status.incrementElementsReferenceChanged(newRef);
            } else {
                status.incrementElementReferenceTheSame();
            }

            result.add(fromXML);
        }
        // Deleted count is existing minus matched; for example 5 existing and 3 matched gives 2.
        // Recorded only when deleteUnused is on.
        if (importParameters.isDeleteUnused() && !elementReferences.isEmpty()) {
            status.addDeletedElementsReference(elementReferences.size() - exist);
        }
        return result;
    }

    /**
     * The reference DTO takes its path from the XML and its collection id and code from the
     * resolved collection.
     */
    private DomainReferenceDto createReferenceDto(Reference xmlRef, DomainTypeCollectionDto collection) {
        DomainReferenceDto fromXML = new DomainReferenceDto();
        fromXML.setPath(xmlRef.getPath());
        fromXML.setCollectionCode(collection.getCode());
        fromXML.setCollectionId(collection.getId());
        return fromXML;
    }

    /**
     * Empty map for a null element; otherwise keyed as collectionId-path. Duplicate keys make
     * Collectors.toMap throw.
     */
    private Map<String, DomainReferenceDto> createReferencesMapping(DomainElementDto element) {
        if (Objects.isNull(element)) {
            return Collections.emptyMap();
        }
        return element.getReferences().stream().collect(Collectors.toMap(ref -> ref.getCollectionId() + "-" + ref.getPath(), Function.identity()));
    }

    /**
     * Pobranie z bazy wszystkich dzieci podanego elementu
     */
    private Collection<DomainElementDto> findAllChildren(String profileCode, DomainElementDto parent) {
        return elementService.findAllChildren(profileCode, parent);
    }

    /**
     * Used when the XML element has no children: with deleteUnused, every existing child is
     * removed. The deleted count includes its descendants, and for non-head children it also
     * passes the copy-from id.
     */
    private void deleteUnusedChild(String profileCode, DomainElementDto element, ElementImportParameters importParameters, DomainImportStatus status) {
        if (!importParameters.isDeleteUnused()) {
            return;
        }
        for (DomainElementDto children : findAllChildren(profileCode, element)) {
            status.incrementElementDeleted(elementService.countAllDescendant(children.getId(), children.isHead() ? null : children.getCopyFromId(), profileCode));
            elementService.remove(children, profileCode);
        }
    }

    /**
     * Removes leftover candidates of this level, counting descendants first and removing with each
     * element's own profile code.
     */
    private void deleteUnused(ElementImportParameters importParameters, DomainImportStatus status,
                              Map<String, String> regionCodeToActiveVersionMapping, boolean snapshotImport) {
        if (importParameters.isDeleteUnused()) {
            for (DomainElementDto elementToDelete : importParameters.getElementsToDelete()) {
                if (isElementToDelete(importParameters, regionCodeToActiveVersionMapping, snapshotImport, elementToDelete)) {
                    status.incrementElementDeleted(elementService.countAllDescendant(elementToDelete.getId(), elementToDelete.isHead() ? null : elementToDelete.getCopyFromId(), elementToDelete.getProfileCode()));
                    elementService.remove(elementToDelete, elementToDelete.getProfileCode());
                }
            }
        }
    }

    /**
     * Snapshot imports delete every leftover. Otherwise only global or active-version elements go,
     * and in single-product imports only those inside the imported product.
     */
    private boolean isElementToDelete(ElementImportParameters importParameters, Map<String, String> regionCodeToActiveVersionMapping, boolean snapshotImport, DomainElementDto elementToDelete) {
        return snapshotImport ||
                (isGlobalOrAttachedToActiveVersion(regionCodeToActiveVersionMapping, elementToDelete) && (!importParameters.isOneProduct() || importParameters.isChildOfImportedProduct(elementToDelete)));
    }

    /**
     * A regional element is eligible only when its version number equals the active version for
     * its region.
     */
    private boolean isGlobalOrAttachedToActiveVersion(Map<String, String> regionCodeToActiveVersionMapping, DomainElementDto elementToDelete) {
        return isGlobalElement(elementToDelete) || isElementAttachedToActiveVersion(regionCodeToActiveVersionMapping.get(elementToDelete.getRegionCode()), elementToDelete.getRegionNumber());
    }

    /**
     * Extra attributes are matched by code. When the XML has none, all existing ones count as
     * modified, whether or not deleteUnused is set.
     */
    private List<DomainElementExtraAttrDto> processExtraAttributes(DomainElementDto element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, DomainImportStatus status) {
        if (xmlElement.getDomainExtraAttrs() == null) {
            if (!element.getExtraAttributes().isEmpty()) {
                status.addElementExtraAttrModified(element.getExtraAttributes().size());
            }
            return Collections.emptyList();
        }
        Map<String, DomainElementExtraAttrDto> elementAttributes = createExtraAttributesMapping(element);
        List<DomainElementExtraAttrDto> result = new ArrayList<>();
        int exist = 0;
        for (DomainExtraAttribute xmlAttr : xmlElement.getDomainExtraAttrs().getDomainExtraAttr()) {
            status.incrementElementExtraAttr();
            DomainElementExtraAttrDto attr = elementAttributes.get(xmlAttr.getCode());
            if (attr != null) {
                exist++;
            }
            boolean newAttr = (attr == null);
            // DomainComparator decides whether a matched extra attribute differs from its XML
            // form.
            if (newAttr || !DomainComparator.isEquals(attr, xmlAttr)) {
                status.incrementElementsExtraAttrChanged(newAttr);
            } else {
                status.incrementElementExtraAttrTheSame();
            }

            DomainElementExtraAttrDto dto = createExtraAttributeDto(xmlAttr, attr, newAttr);
            result.add(dto);
        }
        // Unmatched existing extra attributes count as deleted regardless of deleteUnused, unlike
        // references.
        if (!elementAttributes.isEmpty()) {
            status.addDeletedElementsExtraAttr(elementAttributes.size() - exist);
        }
        return result;
    }

    /**
     * Existing extra attributes keep their id. The value goes to the parameter or function cascade
     * for those ref types, and to the literal for any other ref type, including none.
     */
    private DomainElementExtraAttrDto createExtraAttributeDto(DomainExtraAttribute xmlAttr, DomainElementExtraAttrDto attr, boolean newAttr) {
        DomainElementExtraAttrDto dto = new DomainElementExtraAttrDto(xmlAttr.getCode());
        if (!newAttr) {
            dto.setId(attr.getId());
        }
        dto.setName(xmlAttr.getName());
        dto.setType(xmlAttr.getAttrType());
        String attrBody = xmlAttr.getAttrValue();
        AttributeValueType attrType = xmlAttr.getRefType();
        if (attrType == AttributeValueType.PARAMETER) {
            dto.setCascadeToParameter(attrBody);
        } else if (attrType == AttributeValueType.FUNCTION) {
            dto.setCascadeToFunction(attrBody);
        } else {
            dto.setLiteral(attrBody);
        }
        return dto;
    }

    /**
     * Keys existing extra attributes by code; Collectors.toMap throws on duplicate codes.
     */
    private Map<String, DomainElementExtraAttrDto> createExtraAttributesMapping(DomainElementDto element) {
        return element.getExtraAttributes().stream().collect(Collectors.toMap(AbstractCommonDto::getCode, Function.identity()));
    }

    /**
     * Typed attributes are matched by attribute code. When the XML has none, existing ones count
     * as modified, and the empty list clears them if the element is saved.
     */
    private List<DomainElementAttributeDto> processAttributes(DomainElementDto element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                              DomainImportStatus status, ElementImportParameters importParameters) {
        if (xmlElement.getDomainAttributes() == null) {
            if (CollectionUtils.isNotEmpty(element.getAttributes())) {
                status.addElementAttributesModified(element.getAttributes().size());
            }
            return Collections.emptyList();
        }
        Map<String, DomainElementAttributeDto> elementAttributes = createCodeAttributeMapping(element);
        List<DomainElementAttributeDto> result = new ArrayList<>();
        int exist = 0;
        for (DomainAttribute xmlAttr : xmlElement.getDomainAttributes().getDomainAttribute()) {
            status.incrementElementAttribute();
            DomainElementAttributeDto attribute = elementAttributes.get(xmlAttr.getAttributeCode());
            if (attribute != null) {
                exist++;
            }

            // Type attribute definition with that code from the profile, loaded once per import
            // through importParameters.
            DomainTypeAttributeDto typeAttr = importParameters.getTypeAttribute(xmlAttr.getAttributeCode());

            boolean newAttr = (attribute == null);
            if (newAttr || !DomainComparator.isEquals(attribute, xmlAttr)) {
                status.incrementElementsAttributeChanged(newAttr);
            } else {
                status.incrementElementAttributeTheSame();
            }

            // The DTO is rebuilt from the XML even when the attribute is unchanged, since the
            // whole list is saved when anything changed.
            result.add(createAttributeDto(xmlAttr, typeAttr));
        }
        // Unmatched existing attributes count as deleted: existing size minus matched.
        if (!elementAttributes.isEmpty()) {
            status.addDeletedElementsAttributes(elementAttributes.size() - exist);
        }
        return result;
    }

    /**
     * The DTO id is the type attribute's id, not an element attribute id, so the value is tied to
     * its definition.
     */
    private DomainElementAttributeDto createAttributeDto(DomainAttribute xmlAttr, DomainTypeAttributeDto typeAttr) {
        DomainElementAttributeDto dto = new DomainElementAttributeDto();
        dto.setId(typeAttr.getId());
        setAttributeValue(xmlAttr, dto);
        return dto;
    }

    /**
     * Literals are stored as is; parameter and function references get a prefix, for example
     * refName rate with type PARAMETER becomes $p rate. Any other ref type leaves the value unset.
     */
    private void setAttributeValue(DomainAttribute xmlAttr, DomainElementAttributeDto dto) {
        switch (xmlAttr.getRefType()) {
            case LITERAL:
                dto.setValue(xmlAttr.getRefName());
                break;
            case PARAMETER:
                dto.setValue("$p " + xmlAttr.getRefName());
                break;
            case FUNCTION:
                dto.setValue("$f " + xmlAttr.getRefName());
                break;
            default:
                break;
        }
    }

    /**
     * Empty map for a null element; otherwise keyed by attribute code, throwing on duplicate
     * codes.
     */
    private Map<String, DomainElementAttributeDto> createCodeAttributeMapping(DomainElementDto element) {
        if (Objects.isNull(element)) {
            return Collections.emptyMap();
        }
        return element.getAttributes().stream().collect(Collectors.toMap(AbstractCommonDto::getCode, Function.identity()));
    }

    /**
     * Delegates to the type service; it returns the ids of type attributes found to be unused, and
     * clearEntityManager is passed through unchanged.
     */
    private List<Integer> importTypes(List<DomainType> domainTypes, String profileCode, DomainImportStatus status, ProgressListener listener,
                                      int howMany, boolean clearEntityManager) {
        return typeService.importTypes(domainTypes, profileCode, status, listener, howMany, clearEntityManager);
    }

    @Override
    public List<String> getRegionCodes(String profileCode, String currentProfileCode) {
        // A null or empty profile falls back to the given current profile.
        String effectiveProfile = StringUtils.defaultIfEmpty(profileCode, currentProfileCode);
        return regionService.getAllRegions(effectiveProfile, currentProfileCode)
                .stream().map(RegionDto::getCode).collect(Collectors.toList());
    }


    /**
     * Checks a definition by running the type import with saveMode off and returning the status it
     * filled. A null or empty profile falls back to the logged-in user's current profile.
     */
    @Override
    @Transactional(readOnly = true)
    public AbstractImportStatus validateDefinition(DomainDefinition domainDefinition, String profileCode) {
        String effectiveProfile = StringUtils.defaultIfEmpty(profileCode, LoginHelper.getCurrentProfileCode());
        DomainImportStatus status = new DomainImportStatus();
        status.setSaveMode(false);
        importTypes(domainDefinition.getDomainTypes().getDomainType(), effectiveProfile, status, null, 0, false);
        return status;
    }


    /**
     * Returns the code of the profile's root type, or null when the profile has no root type.
     */
    @Override
    public String getCurrentRootTypeCode(String profileCode, String currentProfileCode) {
        String effectiveProfile = StringUtils.defaultIfEmpty(profileCode, currentProfileCode);
        pl.dormezo.mpp.domain.objects.DomainType root = dtDao.findRoot(effectiveProfile);
        if (root != null) {
            return root.getCode();
        }
        return null;
    }


    /**
     * Result of one process step: the counter sums read before and after it, plus the DTOs to save
     * when they differ.
     */
    private class ImportStats<T> {
        private int countBefore;
        private int countAfter;
        private List<T> elements;

        /**
         * Any counter movement means something in that part was created, modified or deleted.
         */
        boolean isCountDifferent() {
            return countBefore != countAfter;
        }

        public ImportStats(int countBefore, int countAfter, List<T> elements) {
            this.countBefore = countBefore;
            this.countAfter = countAfter;
            this.elements = elements;
        }
    }
}
