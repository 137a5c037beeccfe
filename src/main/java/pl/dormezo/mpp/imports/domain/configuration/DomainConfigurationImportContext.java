/*
 * Holds the working state for importing one kind of child item of a domain element. That state is
 * the existing items keyed by collection code and item code, the XML items tagged with their
 * collection code, the list of items built by the import, and a flag telling whether anything
 * changed. Importers read the existing map and the XML list, append results through add or addAll,
 * and set the difference flag. Keys and XML wrappers take the collection code from the item itself
 * when it is a reference or basic element DTO. Otherwise they fall back to the collection type
 * code given to the constructor.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

/**
 * Keeps the operation data for one element type: the current elements, the xml elements
 * and the elements after import.
 */
class DomainConfigurationImportContext<T extends AbstractCommonDto, U> {

    private final List<XmlElementWrapper<U>> xmlElements;
    private final Map<ElementKeyWrapper, T> elements;
    /**
     * Filled only by add and addAll, and starts empty in every new context.
     */
    private final List<T> elementsAfterImport = new ArrayList<>();
    private boolean isDifference;

    DomainConfigurationImportContext(String collectionTypeCode, List<T> currentElements, List<U> xmlElements) {
        elements = toMap(collectionTypeCode, currentElements);
        this.xmlElements = getXmlElements(collectionTypeCode, xmlElements);
    }

    private static <U> List<XmlElementWrapper<U>> getXmlElements(String collectionTypeCode, List<U> xmlElements) {
        return xmlElements.stream()
                .map(element -> {
                    // A Reference names its own collection, so a reference into another collection
                    // is kept apart from an item with the same code in this collection.
                    if (element instanceof Reference reference) {
                        return new XmlElementWrapper<>(reference.getCollectionCode(), element);
                    }
                    return new XmlElementWrapper<>(collectionTypeCode, element);
                })
                .toList();
    }

    private static <T extends AbstractCommonDto> ElementKeyWrapper getElementKey(String collectionTypeCode, T element) {
        // Mirrors the XML side so that an existing item and its XML counterpart build equal keys.
        // For example, a reference DTO in collection A with code x and an XML Reference to
        // collection A with code x both lead to the key (A, x).
        if (element instanceof DomainReferenceDto dto) {
            return new ElementKeyWrapper(dto.getCollectionCode(), dto.getCode());
        } else if (element instanceof DomainElementBasicDto dto) {
            return new ElementKeyWrapper(dto.getCollectionCode(), dto.getCode());
        }
        return new ElementKeyWrapper(collectionTypeCode, element.getCode());
    }

    private Map<ElementKeyWrapper, T> toMap(String collectionTypeCode, List<T> currentElements) {
        // Collectors.toMap throws IllegalStateException when two current items produce the same
        // key.
        return currentElements.stream()
                .collect(Collectors.toMap(element -> getElementKey(collectionTypeCode, element), Function.identity()));
    }

    void addAll(Collection<T> elements) {
        this.elementsAfterImport.addAll(elements);
    }

    void add(T element) {
        this.elementsAfterImport.add(element);
    }

    boolean isXmlEmptyAndElementsNot() {
        // True when the XML has no items while current items exist. Importers use it to tell that
        // nothing is to be done when unused items are kept.
        return CollectionUtils.isEmpty(xmlElements) && !elements.isEmpty();
    }

    boolean isXmlEmpty() {
        return CollectionUtils.isEmpty(xmlElements);
    }

    int getElementsSize() {
        return elements.size();
    }

    void deleteAllElements() {
        // The flag is raised only when something is actually removed, so clearing an empty map
        // reports no difference. This method never resets the flag to false.
        if (!elements.isEmpty()) {
            setDifference(true);
        }
        elements.clear();
    }

    public List<XmlElementWrapper<U>> getXmlElements() {
        return xmlElements;
    }

    public Map<ElementKeyWrapper, T> getElements() {
        return elements;
    }

    public List<T> getElementsAfterImport() {
        return elementsAfterImport;
    }

    public boolean isDifference() {
        return isDifference;
    }

    public void setDifference(boolean difference) {
        isDifference = difference;
    }

    /**
     * Records give value equality, which lets a key built from XML data find the matching entry in
     * the map.
     */
    public record ElementKeyWrapper(String collectionTypeCode, String elementCode) {}

    public record XmlElementWrapper<U>(String collectionTypeCode, U xmlElement) {}

}
