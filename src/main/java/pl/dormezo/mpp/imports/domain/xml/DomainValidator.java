/*
 * Validates an imported domain definition in two phases, first the type tree and then the element
 * tree, and records every problem as an XMLValidationMessage in one shared set instead of
 * throwing. checkDefinition checks the codes, attributes and collections of each type, finds the
 * single root type, and then walks the collections from that root to fill collectionPaths,
 * typeByPath and collectionByPath. checkDomain runs only when no critical error has been recorded.
 * It walks the elements recursively, rebuilds each element's path the same way, and looks that
 * path up in the maps to check placement, attributes, multiplicity, regions and references. The
 * maps are never cleared, so entries from earlier calls on the same instance stay in them.
 */
package pl.dormezo.mpp.imports.domain.xml;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator.isInvalidCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.imports.xml.domain.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities;
import pl.dormezo.mpp.utils.Messages;

/**
 * Domain import validator. Validates definition and domain for integrity: code unique, references to types and collection exists, references grammar.
 *
 */
public class DomainValidator {

    /**
     * Used only for trace output while the collection paths are walked.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainValidator.class);

    /**
     * Suffix that marks a collection path as recursive; processChildren strips it before it builds
     * the paths of child elements.
     */
    private static final char MULTIPLE_IDENT = '#';
    /**
     * A reference path must be one or more "/name[code]" segments followed by a final '/'. Names
     * allow word characters, '.', '-' and '_', and codes also allow '+'.
     */
    private static final String REFERENCE_PATTERN = "(/[\\w.\\-_]+\\[[\\w.\\-_+]+\\])+/";
    /**
     * Resolved once, when the class is initialised, like NO_ROOT_MSG below.
     */
    private static final String NO_ROOT_COLLECTION = Messages.message("domain.import.type.rootWithoutCollections");

    static final String NO_ROOT_MSG = Messages.message("domain.import.type.notRootType");

    /**
     * Level labels for reference and element messages; type-level messages use the literal "TYP"
     * instead.
     */
    protected static final String REFERENCE_LEVEL = "REFERENCE";
    protected static final String ELEMENT_LEVEL = "ELEMENT";
    /**
     * Collection paths found in the type tree. A path ending with '#' marks a collection that recurs below itself.
     */
    Set<String> collectionPaths = new HashSet<>();
    /**
     * Elements types per collection path. Key - collection path.
     */
    Map<String, DomainType> typeByPath = new HashMap<>();
    /**
     * Collection by collection path. Key - collection path.
     */
    Map<String, DomainTypeCollection> collectionByPath = new HashMap<>();
    /**
     * Reset at the start of checkDefinition and counts every type in the list, including types
     * that fail checks.
     */
    private int totalTypes;
    /**
     * Reset in checkDomain and incremented once for every element at any depth, including elements
     * later rejected for an unknown collection.
     */
    private int totalElements;
    /**
     * Every check adds to this set and nothing removes from it, so its size only grows during one
     * validation.
     */
    protected Set<XMLValidationMessage> criticalErrors = new HashSet<>();

    /**
     * Validates the definition and, unless {@code onlyDefinition} is set, the domain elements.
     * {@code currentRootTypeCode == null} means any root type is accepted.
     *
     * @param domainDefinition    imported domain definition
     * @param regionCodes         allowed region codes.
     * @param currentRootTypeCode Root type code the imported root type has to match.
     * @param onlyDefinition true if only definition has to be imported
     */
    public void validate(DomainDefinition domainDefinition, List<String> regionCodes, String currentRootTypeCode, boolean onlyDefinition) {
        // The definition is always checked before the elements, because element checks depend on
        // the path maps built from the types.
        validateBusinessCorrectness(domainDefinition, regionCodes, currentRootTypeCode, onlyDefinition);
    }

    /**
     * Has validator found critical error;
     *
     * @return true if any critical error was found
     */
    public boolean hasCriticalErrors() {
        // Also true for errors added from outside through addCritialError.
        return !criticalErrors.isEmpty();
    }

    /**
     * @return all errors found
     */
    public Set<XMLValidationMessage> getCriticalErrors() {
        // Read-only view, so errors added later are still visible through it.
        return Collections.unmodifiableSet(criticalErrors);
    }

    /**
     * Lets callers add their own errors, which then count for hasCriticalErrors and also block
     * checkDomain if they are added before validation.
     */
    public void addCritialError(XMLValidationMessage msg){
         criticalErrors.add(msg);
    }

    /**
     * For example, 3 types and 10 elements give 3 when only the definition is imported and 13
     * otherwise. Element counts come only from the last checkDomain run.
     */
    public int getTotal(boolean onlyDefinition) {
        if (onlyDefinition) {
            return totalTypes;
        }
        return totalElements + totalTypes;
    }

    private void validateBusinessCorrectness(DomainDefinition domainDefinition, List<String> regionCodes, String currentRootTypeCode,
                                             boolean onlyDefinition) {
        // Expects getDomainTypes() to be present, since it is dereferenced without a null check.
        checkDefinition(domainDefinition.getDomainTypes().getDomainType(), currentRootTypeCode);
        // A definition without an element section is valid, and its element count stays at its
        // previous value.
        if (!onlyDefinition && domainDefinition.getDomainElements() != null) {
            checkDomain(domainDefinition.getDomainElements().getDomainElement(), regionCodes);
        }
    }

    private void checkDomain(List<DomainElement> domainElements, List<String> regionCodes) {
        // Any earlier error, from types or added from outside, skips the element walk, because the
        // path maps may be empty or incomplete then.
        if (hasCriticalErrors()) {
            return;
        }
        totalElements = 0;
        // Top-level elements start from an empty parent path and no parent region.
        checkCodePerCollection(domainElements, "", regionCodes, "");
    }

    private void checkCodePerCollection(List<DomainElement> domainElements, String parentPath, List<String> regionCodes, String parentRegion) {
        // Both sets are local to one sibling list, so duplicate codes and single-collection reuse
        // are detected only among siblings at the same level.
        Set<String> codePerCollection = new HashSet<>();
        Set<Triple<String, String, String>> collectionCodeRegionVersion = new HashSet<>();
        for (DomainElement domainElement : domainElements) {
            totalElements++;
            // The full code joins the collection key and the element code with '-', so the same
            // element code may appear once in each collection.
            String fullCode = getFullCodeFor(domainElement);
            checkIfCodeDuplicated(codePerCollection, domainElement, fullCode);

            // This variant may end with '#', so it can match either the plain or the recursive
            // form in collectionPaths.
            StringBuilder path = getPathToComparison(parentPath, domainElement, true);
            if (!collectionPaths.contains(path.toString()) && !collectionPaths.contains(path.toString() + MULTIPLE_IDENT)) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.incorrectCollection",
                        domainElement.getCode())));
                // An element in an unknown collection gets no further checks, and its children are
                // not visited.
                continue;
            }
            // An invalid and empty code can produce both messages for the same element.
            if (isInvalidCode(domainElement.getCode())) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL,
                        domainElement.getCode() + " - " + Messages.message("common.incorrectCodeCharacter")));
            }
            if (ValidationUtilities.isEmptyCode(domainElement.getCode())) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL,
                        domainElement.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(Messages.message("domainElement.code"))));
            }

            // Lookups in typeByPath and collectionByPath use the path built without '#', because
            // the maps are keyed by plain paths only.
            checkAttributes(domainElement, getPathToComparison(parentPath, domainElement, false));
            checkExtraAttributes(domainElement);
            checkMultiplicity(domainElement, collectionCodeRegionVersion, getPathToComparison(parentPath, domainElement, false).toString());
            checkRegion(domainElement, regionCodes, parentRegion, getPathToComparison(parentPath, domainElement, false));
            // This element's region becomes the parentRegion for all of its children, and children
            // are visited before this element's references are checked.
            processChildren(path, domainElement, regionCodes, domainElement.getRegionCode());
            checkReferencesPath(domainElement.getReferences(), domainElement.getCode());
            checkIfReferencesAndChildrenWithTheSameCode(domainElement);
        }
    }

    /**
     * Protected, so subclasses can change the key that checkIfCodeDuplicated compares.
     */
    protected String getFullCodeFor(DomainElement domainElement) {
        return CollectionPathBuilder
                .getFullCollectionCode(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode())
                .append('-')
                .append(domainElement.getCode()).toString();
    }

    /**
     * Returns without any check when the element has no references, even if it has children.
     */
    private void checkIfReferencesAndChildrenWithTheSameCode(DomainElement domainElement) {
        if (domainElement.getReferences() == null) {
            return;
        }
        Map<String, Set<String>> childrenCodesByCollection = new HashMap<>();
        if (domainElement.getChildren() != null) {
            for (DomainElement child : domainElement.getChildren().getChildElement()) {
                // Child codes are grouped by collection UID, so a reference clashes only with a
                // child in the same collection and collection type.
                Set<String> codes = childrenCodesByCollection.computeIfAbsent(
                        getCollectionUID(child.getCollectionTypeCode(), child.getCollectionCode()), k -> new HashSet<>());
                codes.add(child.getCode());
            }
        }
        Set<ReferenceDetails> referenceCodes = new HashSet<>();
        for (Reference ref : domainElement.getReferences().getReference()) {
            // Takes the code from the last bracket pair; for example "/a[b]/c[d]/" gives "d]/"
            // after the last '[' and then "d".
            String code = StringUtils.substringBefore(StringUtils.substringAfterLast(ref.getPath(), "["), "]");
            Set<String> elCodes = childrenCodesByCollection.get(getCollectionUID(ref.getCollectionTypeCode(), ref.getCollectionCode()));
            if (elCodes != null && elCodes.contains(code)) {
                criticalErrors.add(new XMLValidationMessage(REFERENCE_LEVEL,
                        Messages.message("domain.import.element.duplicatedRefrenceWithElement", ref.getPath(), domainElement.getCode(), code)));
            }
            // Two references are treated as duplicates when collection code, collection type code
            // and extracted code all match, even if their full paths differ.
            ReferenceDetails refDetails = new ReferenceDetails(ref.getCollectionCode(), ref.getCollectionTypeCode(), code);
            if (referenceCodes.contains(refDetails)) {
                criticalErrors.add(new XMLValidationMessage(REFERENCE_LEVEL,
                        Messages.message("domain.import.element.duplicatedRefrence", ref.getPath(), domainElement.getCode(), code)));
            }
            referenceCodes.add(refDetails);
        }
    }

    /**
     * Value key for references; equals and hashCode use all three fields, so null fields compare
     * equal to each other.
     */
    class ReferenceDetails {
        private String collectionCode;
        private String collectionTypeCode;
        private String referenceCode;

        ReferenceDetails(String collectionCode, String collectionTypeCode, String referenceCode) {
            this.collectionCode = collectionCode;
            this.collectionTypeCode = collectionTypeCode;
            this.referenceCode = referenceCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ReferenceDetails that = (ReferenceDetails) o;
            return Objects.equals(collectionCode, that.collectionCode) &&
                    Objects.equals(collectionTypeCode, that.collectionTypeCode) &&
                    Objects.equals(referenceCode, that.referenceCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(collectionCode, collectionTypeCode, referenceCode);
        }
    }

    /**
     * Produces "typeCode-code"; a null part becomes the text "null" in the key.
     */
    private String getCollectionUID(String typeCode, String code) {
        return typeCode + '-' + code;
    }

    private void checkReferencesPath(References references, String elementCode) {
        if (references == null) {
            return;
        }
        for (Reference ref : references.getReference()) {
            // An empty path gets its own message and skips the pattern check, so each reference
            // yields at most one message here.
            if (isEmpty(ref.getPath())) {
                criticalErrors.add(new XMLValidationMessage(REFERENCE_LEVEL,
                        Messages.message("domain.import.element.emptyRefrence", elementCode)));
                continue;
            }
            // Pattern.matches must match the whole path, so "/a[b]" without the final '/' fails.
            if (!Pattern.matches(REFERENCE_PATTERN, ref.getPath())) {
                criticalErrors.add(new XMLValidationMessage(REFERENCE_LEVEL,
                        Messages.message("domain.import.element.incorrectRefrence", elementCode, ref.getPath())));
            }
        }
    }

    /**
     * When neither the element nor its parent has a region, no region check runs.
     */
    private void checkRegion(DomainElement domainElement, List<String> regionCodes, String parentRegion, StringBuilder pathToComparison) {
        if (isBlank(domainElement.getRegionCode()) && isBlank(parentRegion)) {
            return;
        }
        // A region that is present must be one of the allowed codes; regionCodes must not be null
        // once any region appears.
        if (!isBlank(domainElement.getRegionCode()) && !regionCodes.contains(domainElement.getRegionCode())) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.incorrectRegion",
                    domainElement.getCode(), domainElement.getRegionCode())));
        }
        // getType also records a "TYP" error when the path has no type, so this lookup can add a
        // message even when the region rules pass.
        Optional<DomainType> domainType = getType(pathToComparison);
        // A region may start below a region-free parent only on a PRODUCT type. If the type is
        // unknown, this rule is skipped.
        if (!isBlank(domainElement.getRegionCode()) && isBlank(parentRegion) && domainType.isPresent() && isNotProduct(domainType.get())) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.incorrectRegionPosition",
                    domainElement.getCode())));
            return;
        }
        // Once a region is set, every descendant must carry one as well; the child's region is not
        // compared with the parent's.
        if (isBlank(domainElement.getRegionCode()) && !isBlank(parentRegion)) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.childWithoutRegion",
                    domainElement.getCode())));
        }
    }

    private boolean isNotProduct(DomainType type) {
        // Types whose nature is null also count as not a product.
        return type.getTypeNature() != TypeNature.PRODUCT;
    }

    /**
     * A single-valued collection may hold only one element per collection code among siblings; for
     * example, two siblings with collection code "X" in a non-multiple collection give one error
     * on the second.
     */
    protected void checkMultiplicity(DomainElement domainElement, Set<Triple<String, String, String>> collectionCodeRegionVersion, String pathToComparison) {
        DomainTypeCollection collection = collectionByPath.get(pathToComparison);
        Set<String> collectionCode = getCollectionCodesFrom(collectionCodeRegionVersion);
        try {
            // Elements that passed the collectionPaths check can still have no collection here
            // when only the '#' form was registered for their plain path.
            if (collection == null) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.noCollectionForPath",
                        domainElement.getCode(), pathToComparison)));
                return;
            }
            if (!collection.isMultiple() && collectionCode.contains(domainElement.getCollectionCode())) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.mutipleOccurence",
                        domainElement.getCode(), domainElement.getCollectionCode())));
            }
        } finally {
            // The finally block records the collection code even when the collection is missing,
            // so later siblings still see it. Only the left value of the triple is ever read.
            collectionCodeRegionVersion.add(Triple.of(domainElement.getCollectionCode(), null, null));
        }
    }

    private Set<String> getCollectionCodesFrom(Set<Triple<String, String, String>> collectionCodeRegionVersion) {
        // Reduces the triples to their collection codes; a null code becomes one null entry.
        return collectionCodeRegionVersion.stream().map(Triple::getLeft).collect(Collectors.toSet());
    }

    /**
     * Extra attribute codes only need to be unique and non-empty within the element; they are not
     * compared with the type definition.
     */
    private void checkExtraAttributes(DomainElement domainElement) {
        if (domainElement.getDomainExtraAttrs() == null) {
            return;
        }
        Set<String> codes = new HashSet<>();
        for (DomainExtraAttribute attr : domainElement.getDomainExtraAttrs().getDomainExtraAttr()) {
            if (codes.contains(attr.getCode())) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.mutipleExtraAttr",
                        domainElement.getCode(), attr.getCode())));
            }
            if (ValidationUtilities.isEmptyCode(attr.getCode())) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, attr.getName() + " - " +
                        ValidationUtilities.getEmptyCodeMessage(Messages.message("domain.import.element.extraAttrCode"))));
            }
            codes.add(attr.getCode());
        }
    }

    private void checkAttributes(DomainElement domainElement, StringBuilder pathToComparison) {
        if (domainElement.getDomainAttributes() == null) {
            return;
        }
        // When the path has no type, getType records the error and the attribute check is skipped.
        getType(pathToComparison).ifPresent(type -> checkDomainAttributes(domainElement.getDomainAttributes().getDomainAttribute(),
                type.getTypeAttributes(), domainElement.getCode()));
    }

    private Optional<DomainType> getType(StringBuilder pathToComparison) {
        DomainType type = typeByPath.get(pathToComparison.toString());
        // Type-level label, even when called during element checks.
        if (type == null) {
            criticalErrors.add(new XMLValidationMessage("TYP",
                    Messages.message("domain.import.type.typeNotExist", pathToComparison.toString())));
        }
        return Optional.ofNullable(type);
    }

    private void checkDomainAttributes(List<DomainAttribute> domainAttribute, DomainTypeAttributes typeAttributes, String elementCode) {
        // Reaching here means the element has attributes but its type defines none.
        if (typeAttributes == null) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL,
                    Messages.message("domain.import.element.incorrectAttribute", elementCode)));
            return;
        }
        Set<String> codes = new HashSet<>();
        for (DomainAttribute dAttr : domainAttribute) {
            // A repeated attribute code is reported on each repeat and is still checked against
            // the definition.
            if (codes.contains(dAttr.getAttributeCode())) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.mutipleAttribute",
                        elementCode, dAttr.getAttributeCode())));
            }
            codes.add(dAttr.getAttributeCode());
            if (!isAttrInDefinition(typeAttributes, dAttr)) {
                criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.attributeNotExist", elementCode,
                        dAttr.getAttributeCode())));
            }
        }
    }

    /**
     * Linear search by exact, case-sensitive code match over the type's attributes.
     */
    private boolean isAttrInDefinition(DomainTypeAttributes typeAttributes, DomainAttribute dAttr) {
        for (DomainTypeAttribute tAttr : typeAttributes.getTypeAttribute()) {
            if (tAttr.getCode().equals(dAttr.getAttributeCode())) {
                return true;
            }
        }
        return false;
    }

    private void processChildren(StringBuilder path, DomainElement domainElement, List<String> regionCodes, String parentRegion) {
        if (domainElement.getChildren() != null) {
            String parentPath;
            // A recursive path such as "AB#" becomes "AB" before children are checked, so child
            // paths are built on the plain form.
            if (path.toString().charAt(path.length() - 1) == MULTIPLE_IDENT) {
                parentPath = path.toString().substring(0, path.length() - 1);
            } else {
                parentPath = path.toString();
            }
            checkCodePerCollection(domainElement.getChildren().getChildElement(), parentPath, regionCodes, parentRegion);
        }
    }

    private void checkIfCodeDuplicated(Set<String> codePerCollection, DomainElement domainElement, String fullCode) {
        // The first occurrence is accepted and each later one is reported.
        if (codePerCollection.contains(fullCode)) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL,
                    Messages.message("domain.import.element.multipleElement", domainElement.getCode())));
        }
        codePerCollection.add(fullCode);
    }

    /**
     * Builds a path in one of three ways. With parentPath "AB" and an element collection path "B",
     * the result is "AB" or "AB#" (same collection again). With parentPath "ABC", "B" and "AB#"
     * registered, it is cut back to "AB" or "AB#". Otherwise the collection path is appended, as
     * in "AB" plus "C" giving "ABC".
     */
    private StringBuilder getPathToComparison(String parentPath, DomainElement domainElement, boolean addMultipleIdent) {
        StringBuilder path = new StringBuilder(parentPath);
        String collectionPath = CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()).toString();
        // Only meaningful in the second branch, where parentPath is known to contain
        // collectionPath.
        int recurringEnd = parentPath.indexOf(collectionPath) + collectionPath.length();
        if (parentPath
                .endsWith(CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()).toString())) {
            if (addMultipleIdent) {
                path.append(MULTIPLE_IDENT);
            }
        } else if (parentPath.contains(collectionPath) && collectionPaths.contains(parentPath.substring(0, recurringEnd) + MULTIPLE_IDENT)) {
            // A collection recurring through other types: the path is cut back after its first occurrence.
            path.setLength(recurringEnd);
            if (addMultipleIdent) {
                path.append(MULTIPLE_IDENT);
            }
        } else {
            path.append(CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()));
        }
        return path;
    }

    /**
     * Type checks run for every type even after errors, so one run reports all type-level
     * problems.
     */
    private void checkDefinition(List<DomainType> domainTypes, String currentRootTypeCode) {
        //check all domain types
        totalTypes = 0;
        DomainType root = null;
        boolean rootError = false;
        Set<String> defCodes = new HashSet<>();
        for (DomainType type : domainTypes) {
            totalTypes++;
            if (type.isRootType()) {
                // A second root type is reported and blocks the path walk; the first check wins
                // over the root-code comparison.
                if (root != null) {
                    criticalErrors.add(new XMLValidationMessage("TYP",
                            Messages.message("domain.import.type.multipleRootType", type.getCode())));
                    rootError = true;
                } else if (currentRootTypeCode != null && !type.getCode().equals(currentRootTypeCode)) {
                    criticalErrors.add(
                            new XMLValidationMessage("TYP",
                                    Messages.message("domain.import.type.differentRootType", type.getCode(), currentRootTypeCode)));
                    rootError = true;
                }
                // The last root type seen is the one used for the path walk.
                root = type;
            }
            checkCode(defCodes, type);
            checkCollections(type);
            //checking for attribute code
            checkAttributes(type);
        }
        // Without a root type there is no starting point, so no collection paths are built.
        if (root == null) {
            criticalErrors.add(new XMLValidationMessage("TYP", NO_ROOT_MSG));
            return;
        }
        findCollectionPaths(domainTypes, rootError, root);
    }

    private void findCollectionPaths(List<DomainType> domainTypes, boolean rootError, DomainType rootType) {
        // Paths are built only from a fully valid definition; otherwise the maps stay empty and
        // checkDomain is skipped because errors exist.
        if (rootError || hasCriticalErrors()) {
            return;
        }
        // The root must own at least one collection, or no element could be placed.
        if (rootType.getTypeCollections() == null) {
            criticalErrors.add(new XMLValidationMessage("TYP", NO_ROOT_COLLECTION));
            return;
        }
        //tworzymy ścieżki dla typów
        checkCollectionsAndAddToPaths(domainTypes, rootType, "");
    }

    /**
     * A collection whose path already occurs in the parent path is not descended again. Instead
     * the path up to its first occurrence is re-registered with a trailing '#' as a recursive collection. This is what
     * ends the walk for types that contain themselves, directly or through other types.
     */
    private void checkCollectionsAndAddToPaths(List<DomainType> domainTypes, DomainType parentType, String parentPath) {
        // Each call handles one level of the type tree, and recursion continues through
        // checkTypeAndFindChildCollection.
        LOGGER.trace("parentType {}, parentPath {}", parentType.getCode(), parentPath);
        for (DomainTypeCollection collection : parentType.getTypeCollections().getTypeCollection()) {
            StringBuilder path = CollectionPathBuilder.getCollectionPath(collection.getCode(), collection.getCollectionTypeCode());
            LOGGER.trace("collection {}, path {}", collection.getCode(), path);
            // The endsWith test is covered by the contains test; either way a path already on the
            // parent path is not descended again.
            if (!parentPath.contains(path.toString()) && !parentPath.endsWith(path.toString())) {
                // The collection is stored under its full path before its type is resolved, so the
                // entry exists even if the type code is unknown.
                collectionByPath.put(parentPath + path.toString(), collection);
                collectionPaths.add(parentPath + path.toString());
                checkTypeAndFindChildCollection(collection.getCollectionTypeCode(), parentPath + path.toString(), domainTypes);
            } else {
                // Cuts parentPath after the first occurrence; for example parentPath "ABC" with
                // path "B" gives "AB", which is then stored as "AB#" in place of "AB".
                String recurringPath = parentPath.substring(0, parentPath.indexOf(path.toString()) + path.length());
                collectionPaths.remove(recurringPath);
                collectionPaths.add(recurringPath + MULTIPLE_IDENT);
            }
        }
    }

    /**
     * Uses the first type whose code matches. typeByPath keeps the first type stored for a path,
     * and the search descends only if that type has collections.
     */
    private void checkTypeAndFindChildCollection(String collectionTypeCode, String parentPath, List<DomainType> domainTypes) {
        for (DomainType domainType : domainTypes) {
            if (collectionTypeCode.equals(domainType.getCode())) {
                if (!typeByPath.containsKey(parentPath)) {
                    typeByPath.put(parentPath, domainType);
                }
                if (domainType.getTypeCollections() != null) {
                    checkCollectionsAndAddToPaths(domainTypes, domainType, parentPath);
                }
                return;
            }
        }
        // Reached only when no type has the collection's type code; the path is included so the
        // failing branch can be found.
        criticalErrors.add(new XMLValidationMessage("TYP", Messages.message("domain.import.type.notExistingCollectionType", collectionTypeCode, parentPath)));
    }

    private void checkAttributes(DomainType type) {
        // Types without attributes are accepted without any check.
        if (type.getTypeAttributes() != null) {
            checkAttributes(type.getTypeAttributes().getTypeAttribute(), type.getCode());
        }
    }

    private void checkCollections(DomainType type) {
        // Types without collections are accepted here; only the root must own collections.
        if (type.getTypeCollections() != null) {
            checkCollections(type.getTypeCollections().getTypeCollection(), type.getCode());
        }
    }

    private void checkCode(Set<String> codes, DomainType type) {
        // Type codes must be unique across the whole definition, not just among siblings.
        if (codes.contains(type.getCode())) {
            criticalErrors.add(new XMLValidationMessage("TYP", Messages.message("domain.import.type.multipleType", type.getCode())));
        }
        if (isInvalidCode(type.getCode())) {
            criticalErrors.add(new XMLValidationMessage("TYP",
                    type.getCode() + " - " + Messages.message("common.incorrectCodeCharacter")));
        }
        if (ValidationUtilities.isEmptyCode(type.getCode())) {
            criticalErrors.add(new XMLValidationMessage("TYP", type.getName() + " - " +
                    ValidationUtilities.getEmptyCodeMessage(Messages.message("domainType.code"))));
        }
        // Added even when invalid or duplicate, so each later repeat is reported again.
        codes.add(type.getCode());
    }

    private void checkAttributes(List<DomainTypeAttribute> typeAttributes, String typeCode) {
        // Attribute codes only need to be unique within their own type.
        Set<String> codes = new HashSet<>();
        for (DomainTypeAttribute attr : typeAttributes) {
            if (codes.contains(attr.getCode())) {
                criticalErrors.add(new XMLValidationMessage("TYP", Messages.message("domain.import.type.multipleAttr", attr.getCode(), typeCode)));
            }
            if (ValidationUtilities.isEmptyCode(attr.getCode())) {
                criticalErrors.add(new XMLValidationMessage("TYP", attr.getName() + " - " +
                        ValidationUtilities.getEmptyCodeMessage(Messages.message("domainTypeAttribute.code"))));
            }
            codes.add(attr.getCode());
        }
    }

    private void checkCollections(List<DomainTypeCollection> typeCollection, String typeCode) {
        // Collection codes only need to be unique within the owning type; the same code may appear
        // in other types.
        Set<String> codes = new HashSet<>();
        for (DomainTypeCollection collection : typeCollection) {
            // A repeated code is still checked for invalid characters and emptiness.
            if (codes.contains(collection.getCode())) {
                criticalErrors.add(
                        new XMLValidationMessage("TYP", Messages.message("domain.import.type.multipleCollection", collection.getCode(), typeCode)));
            }
            if (isInvalidCode(collection.getCode())) {
                criticalErrors.add(new XMLValidationMessage("TYP",
                        collection.getCode() + " - " + Messages.message("common.incorrectCodeCharacter")));
            }
            if (ValidationUtilities.isEmptyCode(collection.getCode())) {
                criticalErrors.add(new XMLValidationMessage("TYP", collection.getName() + " - " +
                        ValidationUtilities.getEmptyCodeMessage(Messages.message("domainTypeCollection.code"))));
            }
            codes.add(collection.getCode());
        }
    }
}
