/*
 * Holds the per-level state for importing a tree of domain elements: the stored elements under one
 * XML parent path that are still waiting to be matched, plus shared type metadata for resolving
 * collections and attributes. The factory builds the root level. getCollection resolves a
 * collection and records the child collection path and type id, which getTypeAttribute and
 * getParametersForChild rely on, so it must run first. getParametersForChild creates the next
 * level with a longer XML parent path and a fresh element map. Matched elements are removed from
 * the map, and whatever remains is returned by getElementsToDelete.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;

import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

class DomainElementImportParams {

    /**
     * Prefix of every element key at this level, for example "/" at the root.
     */
    private String xmlParentPath;
    /**
     * Collection path of this level's parent, prepended when resolving collections.
     */
    private String collectionParentPath;
    private Map<String, DomainTypeAttributeDto> typeAttributes;
    // map xmlPath of parent element to all its children, identified by "code-collectionCode",
    // and then to version or lack of it
    private Map<String, ElementHolder> elements = new HashMap<>();
    /**
     * Set by the two-argument getCollection and passed to a child level as its
     * collectionParentPath.
     */
    private String childCollectionParentPath;
    /**
     * Type of the collection last resolved by the two-argument getCollection; it is null until
     * then and is not copied to child levels.
     */
    private Integer typeId;
    private boolean deleteUnused;
    private boolean oneProduct;
    /**
     * Keys of the form "collectionCode-collectionTypeCode" for collections whose type is a
     * product; one set is shared by all levels.
     */
    private Set<String> productCollections = new HashSet<>();
    /**
     * Key of the product element recorded by setProductPath; a child level copies the value when
     * it is created.
     */
    private String productPath;
    private DomainTypeDto rootType;
    private Collection<DomainTypeCollectionDto> allCollections;


    /**
     * Root-level constructor. A null oneProduct counts as false. findRoot throws
     * NoSuchElementException when no type is marked as root.
     */
    DomainElementImportParams(
            List<DomainTypeCollectionDto> allCollections,
            Map<String, DomainTypeAttributeDto> typeAttributes,
            List<DomainTypeDto> types,
            String xmlParentPath,
            String collectionParentPath,
            boolean deleteUnused,
            Boolean oneProduct
    ) {
        this.allCollections = allCollections;
        this.typeAttributes = typeAttributes;
        this.xmlParentPath = xmlParentPath;
        this.collectionParentPath = collectionParentPath;
        this.deleteUnused = deleteUnused;
        this.oneProduct = oneProduct != null && oneProduct;
        this.rootType = findRoot(types);

        // productCollections is a new empty set here, so the product keys are always computed.
        getProductCollection();
    }


    /**
     * A child level shares the parent's type attributes, product collection set, collections and
     * root type by reference. The parent's child collection path becomes this level's collection
     * parent path. The element map starts empty, and typeId stays null until getCollection runs on
     * this level.
     */
    private DomainElementImportParams(String xmlParentPath,
                                      DomainElementImportParams previous) {
        this.xmlParentPath = xmlParentPath;
        this.typeAttributes = previous.typeAttributes;
        this.collectionParentPath = previous.childCollectionParentPath;
        this.deleteUnused = previous.deleteUnused;
        this.oneProduct = previous.oneProduct;
        this.productCollections = previous.productCollections;
        this.productPath = previous.productPath;
        this.allCollections = previous.allCollections;
        this.rootType = previous.rootType;
    }

    private void getProductCollection() {
        if (productCollections.isEmpty()) {
            List<String> productCodes = allCollections.stream()
                    .filter(coll -> TypeNature.PRODUCT == coll.getCollectionType().getTypeNature())
                    .map(coll -> coll.getCode() + "-" + coll.getCollectionType().getCode())
                    .toList();
            productCollections.addAll(productCodes);
        }
    }

    /**
     * Replaces the pending elements, keying all of them under this level's xmlParentPath.
     */
    public void setElements(Collection<DomainElementDto> elements) {
        this.elements.clear();
        for (DomainElementDto element : elements) {
            putElement(xmlParentPath, this.elements, element);
        }
    }

    /**
     * The key is path + code + "-" + collection code, with no separator after the path; "/", "A",
     * "items" gives "/A-items". The same string becomes a child level's xmlParentPath.
     */
    private String getElementIdentifier(String xmlParentPath, String elementCode, String collectionCode) {
        return xmlParentPath + elementCode + "-" + collectionCode;
    }

    private void putElement(String parentPath, Map<String, ElementHolder> elements, DomainElementDto element) {
        String elementIdentifier = getElementIdentifier(parentPath, element);
        ElementHolder elementHolder = elements.computeIfAbsent(elementIdentifier, dummy -> new ElementHolder());
        elementHolder.put(element);
    }

    private String getElementIdentifier(String parentPath, DomainElementDto element) {
        return getElementIdentifier(parentPath, element.getCode(), element.getCollectionCode());
    }

    /**
     * Returns a new list of all versions of one element; an unknown key gives an empty list.
     */
    public Collection<DomainElementDto> getElement(String code, String collectionCode) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        return elements.getOrDefault(elementIdentifier, new ElementHolder()).getAllElements();
    }

    /**
     * No version number selects the global entry.
     */
    void removeElement(String code, String collectionCode) {
        removeElement(code, collectionCode, null);
    }

    void removeElement(String code, String collectionCode, String versionNumber) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        if (elements.containsKey(elementIdentifier)) {
            removeElementThatMatchesGivenVersion(elementIdentifier, versionNumber);
        }
    }

    private void removeElementThatMatchesGivenVersion(String elementIdentifier, String versionNumber) {
        elements.get(elementIdentifier).remove(versionNumber);
        // Empty holders are dropped, so the map becomes empty once every element at this level has
        // been matched.
        if (elements.get(elementIdentifier).isEmpty()) {
            elements.remove(elementIdentifier);
        }
    }

    /**
     * Resolves a collection below this level's collection path. It remembers both the resulting
     * path and the collection's type id for later getParametersForChild and getTypeAttribute
     * calls.
     */
    public DomainTypeCollectionDto getCollection(String collectionCode, String collectionTypeCode) {
        this.childCollectionParentPath =
                collectionParentPath + CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode);
        DomainTypeCollectionDto collection = findCollectionByPath(childCollectionParentPath);
        if (collection != null) {
            this.typeId = collection.getCollectionTypeId();
        }

        return collection;
    }

    /**
     * Resolves a grandchild collection path without changing childCollectionParentPath or typeId.
     */
    public DomainTypeCollectionDto getCollection(
            String parentCollectionCode,
            String parentCollectionTypeCode,
            String collectionCode,
            String collectionTypeCode
    ) {
        String collectionPath =
                collectionParentPath + CollectionPathBuilder.getCollectionPath(parentCollectionCode,
                        parentCollectionTypeCode
                ) +
                        CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode);
        return findCollectionByPath(collectionPath);
    }

    /**
     * Walks the path starting from the root type. The first character is dropped and the rest is
     * split on "/". Each token must name a collection, as "code[typeCode]", owned by the current
     * type, and that collection's type becomes the next current type. An unmatched token throws
     * IllegalStateException, so a returned value is never null.
     */
    private DomainTypeCollectionDto findCollectionByPath(String path) {
        DomainTypeCollectionDto collection = null;
        Integer currentTypeId = rootType.getId();

        for (String token : path.substring(1).split("/")) {
            collection = findRelativeCollection(currentTypeId, token);
            if (collection == null) {
                throw new IllegalStateException("Cannot find collection by path: " + path);
            }
            currentTypeId = collection.getCollectionTypeId();
        }

        return collection;
    }

    private DomainTypeCollectionDto findRelativeCollection(int typeId, String token) {
        return allCollections.stream()
                .filter(coll -> typeId == coll.getTypeId() && getCollectionToken(coll).equals(token))
                .findFirst()
                .orElse(null);
    }

    private String getCollectionToken(DomainTypeCollectionDto coll) {
        return coll.getCode() + "[" + coll.getTypeCode() + "]";
    }

    private DomainTypeDto findRoot(List<DomainTypeDto> types) {
        return types.stream()
                .filter(DomainTypeDto::isRootType)
                .findFirst()
                .orElseThrow();
    }

    /**
     * The child's parent path is this element's key, for example "/A-items", so the child's
     * elements are keyed like "/A-itemsB-parts".
     */
    DomainElementImportParams getParametersForChild(String code, String collectionCode) {
        return new DomainElementImportParams(getElementIdentifier(xmlParentPath, code, collectionCode), this);
    }

    /**
     * Attributes are keyed "typeId-attributeCode", using the type id set by the last two-argument
     * getCollection on this instance.
     */
    @Nullable
    public DomainTypeAttributeDto getTypeAttribute(String attributeCode) {
        return typeAttributes.get(typeId + "-" + attributeCode);
    }

    /**
     * All stored variants of one element: at most one per region number plus one global entry
     * under a fixed key. Putting a second element with the same key replaces the first.
     */
    @SuppressWarnings("Lombok")
    @EqualsAndHashCode
    private static class ElementHolder {
        private static final String GLOBAL_IDENTIFIER = "global_identifier";
        private final Map<String, DomainElementDto> versionToElementMapping = new HashMap<>();

        void put(DomainElementDto element) {
            if (Objects.isNull(element.getRegionNumber())) {
                versionToElementMapping.put(GLOBAL_IDENTIFIER, element);
            } else {
                versionToElementMapping.put(element.getRegionNumber(), element);
            }
        }

        Collection<DomainElementDto> getAllElements() {
            return new ArrayList<>(versionToElementMapping.values());
        }

        boolean isEmpty() {
            return versionToElementMapping.isEmpty();
        }

        void remove(String versionNumber) {
            // A null or empty version number selects the global entry.
            versionToElementMapping.remove(StringUtils.isEmpty(versionNumber) ? GLOBAL_IDENTIFIER : versionNumber);
        }
    }

    /**
     * Returns everything still in the map after matching, across all element keys at this level.
     */
    List<DomainElementDto> getElementsToDelete() {
        if (elements.isEmpty()) {
            return new ArrayList<>();
        }
        return elements.values().stream()
                .flatMap(holder -> holder.getAllElements().stream())
                .collect(Collectors.toList());
    }

    /**
     * In single-product imports, records the key of an element whose collection is a product
     * collection. Only levels created afterwards through getParametersForChild inherit it.
     */
    void setProductPath(DomainElementDto element) {
        if (oneProduct && productCollections.contains(element.getCollectionCode() + "-" + element.getCollectionTypeCode())) {
            this.productPath = getElementIdentifier(xmlParentPath, element.getCode(), element.getCollectionCode());
        }
    }

    /**
     * A prefix test on element keys: productPath "/P-products" matches "/P-productsX-parts" at the
     * child level. Returns false when no product has been recorded.
     */
    boolean isChildOfImportedProduct(DomainElementDto elementToDelete) {
        if (productPath == null) {
            return false;
        }
        return getElementIdentifier(xmlParentPath, elementToDelete.getCode(), elementToDelete.getCollectionCode())
                .startsWith(productPath);
    }

    /**
     * Matches on code and collection code only, so every version, global or regional, is returned.
     */
    List<DomainElementDto> getElementsFromOtherRegions(DomainElement xmlElement) {
        return elements.values().stream()
                .flatMap(holder -> holder.getAllElements().stream())
                .filter(domainElementDto -> domainElementDto.getCode().equals(xmlElement.getCode()) &&
                        domainElementDto.getCollectionCode().equals(xmlElement.getCollectionCode()))
                .collect(Collectors.toList());
    }

    /**
     * Leaves every field except the element map and the product set null.
     */
    @SuppressWarnings("unused")
    public DomainElementImportParams() {
    }

    public void setXmlParentPath(String xmlParentPath) {
        this.xmlParentPath = xmlParentPath;
    }

    public boolean isDeleteUnused() {
        return deleteUnused;
    }

    public boolean isOneProduct() {
        return oneProduct;
    }

}
