/*
 * Holds the per-level state for importing an XML tree of domain elements: the existing elements at
 * this level, keyed by XML path plus code and collection code, and the collection tree and type
 * attributes shared by every level. Callers load existing elements with setElements and resolve a
 * collection with getCollection, which also records the type id used by getTypeAttribute and the
 * path that children continue from. getParametersForChild must follow a getCollection call, since
 * it reads that recorded path. Elements removed as they are matched drop out, and
 * getElementsToDelete returns whatever remains.
 */
package pl.dormezo.mpp.imports.domain.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

public class ElementImportParameters {

    /**
     * path+code -> DomainTypeCollectionDto
     */
    private Map<String, DomainTypeCollectionDto> collectionsTree;
    private String xmlParentPath;
    private String collectionParentPath;
    /**
     * typeId-code -> DomainTypeAttributeDto
     */
    private Map<String, DomainTypeAttributeDto> typeAttributes;
    /**
     * Keyed by xmlParentPath + code + '-' + collectionCode; each holder keeps one element per
     * region number.
     */
    private Map<String, ElementHolder> elements = new HashMap<>();
    /**
     * Stays null until getCollection runs, so building child parameters before that throws a
     * NullPointerException in the private constructor.
     */
    private StringBuilder childCollectionParentPath;
    /**
     * Null until a collection is found, in which case getTypeAttribute looks up keys such as
     * "null-code".
     */
    private Integer typeId;
    private boolean deleteUnused;
    private boolean oneProduct;
    /**
     * Entries are collection code + '-' + collection type code for collections of PRODUCT nature;
     * child parameters share this same set.
     */
    private Set<String> productCollections = new HashSet<>();
    private String productPath;

    public ElementImportParameters() {

    }

    public ElementImportParameters(Map<String, DomainTypeCollectionDto> collectionsTree, Map<String, DomainTypeAttributeDto> typeAttributes, String xmlParentPath, String collectionParentPath, boolean deleteUnused, Boolean oneProduct) {
        this.collectionsTree = collectionsTree;
        this.typeAttributes = typeAttributes;
        this.xmlParentPath = xmlParentPath;
        this.collectionParentPath = collectionParentPath;
        this.deleteUnused = deleteUnused;
        // A null flag counts as false.
        this.oneProduct = oneProduct != null && oneProduct;
        // Fills productCollections from collectionsTree, so collectionsTree must be non-null here.
        getProductCollection();
    }

    /**
     * The child shares the parent's maps and product set but starts with its own empty elements
     * map, so setElements is needed at every level; its collection path continues from the
     * parent's last resolved collection.
     */
    private ElementImportParameters(String xmlParentPath, ElementImportParameters previous) {
        this.xmlParentPath = xmlParentPath;
        this.collectionsTree = previous.collectionsTree;
        this.typeAttributes = previous.typeAttributes;
        this.collectionParentPath = previous.childCollectionParentPath.toString();
        this.deleteUnused = previous.deleteUnused;
        this.oneProduct = previous.oneProduct;
        this.productCollections = previous.productCollections;
        this.productPath = previous.productPath;
    }

    /**
     * Runs only while the set is empty and adds every collection whose type nature is PRODUCT.
     */
    private void getProductCollection() {
        if (productCollections.isEmpty()) {
            for (Map.Entry<String, DomainTypeCollectionDto> collEntry : collectionsTree.entrySet()) {
                DomainTypeCollectionDto typeCollection = collEntry.getValue();
                TypeNature nature = typeCollection.getCollectionType().getTypeNature();
                if(TypeNature.PRODUCT == nature){
                    productCollections.add(typeCollection.getCode() + '-' + typeCollection.getCollectionType().getCode());
                }

            }
        }
    }

    /**
     * Clears first, so each call replaces the previous contents; elements with the same code and
     * collection fall into one holder.
     */
    public void setElements(Collection<DomainElementDto> elements) {
        this.elements.clear();
        for (DomainElementDto element : elements) {
            putElement(xmlParentPath, this.elements, element);
        }
    }

    /**
     * No separator is put between levels: parent path "A-K", code "B" and collection "L" give
     * "A-KB-L".
     */
    private String getElementIdentifier(String xmlParentPath, String elementCode, String collectionCode) {
        return xmlParentPath + elementCode + '-' + collectionCode;
    }

    private void putElement(String parentPath, Map<String, ElementHolder> elements, DomainElementDto element) {
        String elementIdentifier = getElementIdentifier(parentPath, element);
        ElementHolder elementHolder = elements.computeIfAbsent(elementIdentifier, dummy -> new ElementHolder());
        elementHolder.put(element);
    }

    private String getElementIdentifier(String parentPath, DomainElementDto element) {
        return getElementIdentifier(parentPath, element.getCode(), element.getCollectionCode());
    }

    public Collection<DomainElementDto> getElement(String code, String collectionCode) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        // An unknown identifier yields an empty list, and the throwaway holder is not stored.
        return elements.getOrDefault(elementIdentifier, new ElementHolder()).getAllElements();
    }

    public void removeElement(String code, String collectionCode) {
        removeElement(code, collectionCode, null);
    }

    /**
     * A null or empty version removes the element that has no region number.
     */
    public void removeElement(String code, String collectionCode, String versionNumber) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        if (elements.containsKey(elementIdentifier)) {
            removeElementThatMatchesGivenVersion(elementIdentifier, versionNumber);
        }
    }

    /**
     * Drops the holder once its last version is gone, so the map never keeps empty holders.
     */
    private void removeElementThatMatchesGivenVersion(String elementIdentifier, String versionNumber) {
        elements.get(elementIdentifier).remove(versionNumber);
        if (elements.get(elementIdentifier).isEmpty()) {
            elements.remove(elementIdentifier);
        }
    }


    public DomainTypeCollectionDto getCollection(String collectionCode, String collectionTypeCode) {
        // Rebuilt on every call, and kept even when the lookup below finds nothing.
        childCollectionParentPath = new StringBuilder(collectionParentPath).append(CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode));
        DomainTypeCollectionDto collection = collectionsTree.get(childCollectionParentPath.toString());
        if (collection == null) {
            // Fallback: when the last two "/"-separated segments are equal, as in "p/x/x", the
            // collection at the parent path is used instead.
            String[] tokens = childCollectionParentPath.toString().split("/");
            if (tokens.length >= 2 && tokens[tokens.length - 1].equals(tokens[tokens.length - 2])) {
                collection = collectionsTree.get(collectionParentPath);
            }
        }
        if (collection != null) {
            // Updated only on success, so a failed lookup leaves the previous type id in place.
            typeId = collection.getCollectionTypeId();
        }
        return collection;
    }

    /**
     * Unlike the two-argument version, this lookup leaves childCollectionParentPath and typeId
     * unchanged.
     */
    public DomainTypeCollectionDto getCollection(String parentCollectionCode, String parentCollectionTypeCode, String collectionCode, String collectionTypeCode) {
        String collectionPath = collectionParentPath + CollectionPathBuilder.getCollectionPath(parentCollectionCode, parentCollectionTypeCode) + CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode);
        return collectionsTree.get(collectionPath);
    }

    public ElementImportParameters getParametersForChild(String code, String collectionCode) {
        // The child's XML path is this element's own identifier.
        return new ElementImportParameters(getElementIdentifier(this.xmlParentPath, code, collectionCode), this);
    }

    public DomainTypeAttributeDto getTypeAttribute(String attributeCode) {
        // Keys have the form typeId-attributeCode, with typeId taken from the last collection that
        // getCollection found.
        return typeAttributes.get(typeId + "-" + attributeCode);
    }


    @EqualsAndHashCode
    private class ElementHolder {

        /**
         * Map key for an element whose region number is null.
         */
        private static final String GLOBAL_IDENTIFIER = "global_identifier";

        private Map<String, DomainElementDto> versionToElementMapping = new HashMap<>();

        /**
         * A later element with the same region replaces the earlier one.
         */
        void put(DomainElementDto element) {
            if (Objects.isNull(element.getRegionNumber())) {
                versionToElementMapping.put(GLOBAL_IDENTIFIER, element);
            } else {
                versionToElementMapping.put(element.getRegionNumber(), element);
            }
        }

        Collection<DomainElementDto> getAllElements() {
            // Returns a copy, so changes made by callers leave the holder as it was.
            return new ArrayList<>(versionToElementMapping.values());
        }

        boolean isEmpty() {
            return versionToElementMapping.isEmpty();
        }

        void remove(String versionNumber) {
            // StringUtils.isEmpty is true for both null and "", and both map to the regionless
            // entry.
            versionToElementMapping.remove(StringUtils.isEmpty(versionNumber) ? GLOBAL_IDENTIFIER : versionNumber);
        }

    }

    public List<DomainElementDto> getElementsToDelete() {
        if (elements.isEmpty()) {
            return new ArrayList<>();
        }
        // Flattens every version of every remaining holder into one list.
        return elements.values().stream()
                .flatMap(holder -> holder.getAllElements().stream())
                .collect(Collectors.toList());
    }

    public void setProductPath(DomainElementDto element) {
        // Records a path only when oneProduct is set and the element sits in a product collection;
        // each later match overwrites it.
        if (oneProduct && productCollections.contains(element.getCollectionCode() + "-" + element.getCollectionTypeCode()))
            productPath = getElementIdentifier(this.xmlParentPath, element.getCode(), element.getCollectionCode());
    }

    public boolean isChildOfImportedProduct(DomainElementDto elementToDelete) {
        if (productPath == null)
            return false;
        // Builds the candidate's identifier at this level and tests it as a string prefix against
        // productPath, which child parameters inherit.
        return getElementIdentifier(xmlParentPath, elementToDelete.getCode(), elementToDelete.getCollectionCode()).startsWith(productPath);
    }

    /**
     * Affects later identifier building and lookups only; keys already in elements keep the old
     * path.
     */
    public void setXmlParentPath(String xmlParentPath) {
        this.xmlParentPath = xmlParentPath;
    }

    public boolean isDeleteUnused() {
        return deleteUnused;
    }

    public boolean isOneProduct() {
        return this.oneProduct;
    }
}
