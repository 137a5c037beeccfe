/*
 * Validates the element configuration of a domain import by walking the element tree recursively,
 * recording problems as messages in the shared validation context instead of stopping at the first
 * one. Each list of siblings is checked in one pass, with code duplicates and single-valued
 * collections tracked in sets local to that list. Each element's collection path is rebuilt from
 * its parent's path and used to look up its type and collection in maps the context supplies. An
 * element under an unknown collection path is reported and its subtree skipped, and the context
 * also counts visited elements, reset once per run.
 */
package pl.dormezo.mpp.imports.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.imports.xml.domain.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities;

public class ConfigurationValidator {

    /**
     * Shared instance; the validator keeps no state in fields, and everything lives in the context
     * argument and in locals, so one object can serve repeated calls.
     */
    private static final ConfigurationValidator instance = new ConfigurationValidator();

    ConfigurationValidator() {
        // do nothing
    }

    public void checkConfiguration(List<DomainElement> domainElements, List<String> regionCodes, DomainImportValidationContext ctx) {
        // The counter is reset here and incremented once per visited element at any depth,
        // including elements later reported under an unknown collection.
        ctx.resetTotalElements();
        // Top-level elements start from an empty parent path and an empty parent region.
        checkCodePerCollection(domainElements, StringUtils.EMPTY, regionCodes, StringUtils.EMPTY, ctx);
    }

    /**
     * Both sets are scoped to one sibling list, so duplicates and repeated single-valued
     * collections are detected only among siblings, never across different parents or levels.
     */
    private void checkCodePerCollection(List<DomainElement> domainElements, String parentPath, List<String> regionCodes, String parentRegion, DomainImportValidationContext ctx) {
        Set<String> codePerCollection = new HashSet<>();
        Set<Triple<String, String, String>> collectionCodeRegionVersion = new HashSet<>();
        for (DomainElement domainElement : domainElements) {
            ctx.incrementTotalElements();

            String fullCode = getFullCodeFor(domainElement);

            // Runs before the collection check, so an element that is then skipped still claims
            // its code among its siblings.
            checkIfCodeDuplicated(codePerCollection, domainElement, fullCode, ctx);

            // This variant may end in '#' and is used only for the collection lookup and as the
            // children's base path; the type, attribute, multiplicity and region checks below
            // rebuild the path without the marker.
            StringBuilder path = getPathToComparison(parentPath, domainElement, true);

            // Either form is accepted, so a path known only in its marked form still matches; the
            // code checks run only for elements under a known collection.
            if (ctx.getCollectionPaths().contains(path.toString())
                || ctx.getCollectionPaths().contains(path.toString() + "#")) {
                if (DomainElementValidator.isInvalidCode(domainElement.getCode())) {
                    ctx.addValidationMessage(new ValidationMessage("ELEMENT", domainElement.getCode() + " - " + Messages.message("common.incorrectCodeCharacter")));
                }
                if (ValidationUtilities.isEmptyCode(domainElement.getCode())) {
                    ctx.addValidationMessage(new ValidationMessage("ELEMENT", domainElement.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(Messages.message("domainElement.code"))));
                }
            } else {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.incorrectCollection", domainElement.getCode())));
                // Skips every remaining check and this element's whole subtree, since without a
                // known path no type or collection could be resolved for it.
                continue;
            }

            checkAttributes(domainElement, getPathToComparison(parentPath, domainElement, false), ctx);

            checkExtraAttributes(domainElement, ctx);

            checkMultiplicity(domainElement, collectionCodeRegionVersion, getPathToComparison(parentPath, domainElement, false).toString(), ctx);

            checkRegion(domainElement, regionCodes, parentRegion, getPathToComparison(parentPath, domainElement, false), ctx);

            // Children inherit this element's own region as their parent region, so checkRegion
            // can tell whether a region starts at their level or is missing there.
            processChildren(path, domainElement, regionCodes, domainElement.getRegionCode(), ctx);

            checkReferencesPath(domainElement.getReferences(), domainElement.getCode(), ctx);

            checkIfReferencesAndChildrenWithTheSameCode(domainElement, ctx);

        }

    }

    /**
     * Combines the collection's full code with the element code, so the duplicate check compares
     * both rather than the bare code.
     */
    protected String getFullCodeFor(DomainElement domainElement) {
        return CollectionPathBuilder.getFullCollectionCode(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode())
            .append('-').append(domainElement.getCode()).toString();
    }

    /**
     * Two rules per reference: its target code must not equal the code of a direct child in the
     * same collection, and no two references of the element may share collection code, type code
     * and target code.
     */
    private void checkIfReferencesAndChildrenWithTheSameCode(DomainElement domainElement, DomainImportValidationContext ctx) {
        if (domainElement.getReferences() == null) return;
        Map<String, Set<String>> childrenCodesByCollection = new HashMap<>();
        if (domainElement.getChildren() != null) {
            for (DomainElement child : domainElement.getChildren().getChildElement()) {
                // Children are keyed by type code and collection code, the same key the references
                // use below, so a reference is compared only with children of its own collection.
                Set<String> codes = childrenCodesByCollection.computeIfAbsent(getCollectionUID(child.getCollectionTypeCode(), child.getCollectionCode()),
                    k -> new HashSet<>());
                codes.add(child.getCode());
            }
        }
        Set<ReferenceDetails> referenceCodes = new HashSet<>();
        for (Reference ref : domainElement.getReferences().getReference()) {
            // Takes the text inside the last pair of brackets: "/a[X]/b[Y]/" gives "Y]/" after the
            // last '[' and then "Y"; a path with no '[' yields an empty code.
            String code = StringUtils.substringBefore(StringUtils.substringAfterLast(ref.getPath(), "["), "]");
            Set<String> elCodes = childrenCodesByCollection.get(getCollectionUID(ref.getCollectionTypeCode(),ref.getCollectionCode()));
            if (elCodes != null) {
                if (elCodes.contains(code)) {
                    ctx.addValidationMessage(new ValidationMessage("REFERENCE",
                                                                   Messages.message("domain.import.element.duplicatedRefrenceWithElement",
                                                                                    ref.getPath(), domainElement.getCode(), code)));
                }
            }
            ReferenceDetails refDetails = new ReferenceDetails(ref.getCollectionCode(),ref.getCollectionTypeCode(),code);
            // Each repeat after the first is reported, so three identical references yield two
            // messages.
            if (referenceCodes.contains(refDetails)) {
                ctx.addValidationMessage(new ValidationMessage("REFERENCE",
                                                               Messages.message("domain.import.element.duplicatedRefrence",
                                                                                ref.getPath(), domainElement.getCode(), code)));
            }
            referenceCodes.add(refDetails);
        }
    }

    /**
     * Value key for duplicate detection; Lombok generates equals and hashCode over all three
     * fields, so two references match only when collection code, type code and target code are all
     * equal.
     */
    @EqualsAndHashCode
    static class ReferenceDetails {
        private final String collectionCode;
        private final String collectionTypeCode;
        private final String referenceCode;

        public ReferenceDetails(String collectionCode, String collectionTypeCode, String referenceCode) {
            this.collectionCode = collectionCode;
            this.collectionTypeCode = collectionTypeCode;
            this.referenceCode = referenceCode;
        }
    }

    /**
     * Plain concatenation, so a null part becomes the text "null".
     */
    private String getCollectionUID(String typeCode, String code) {
        return typeCode + "-" + code;
    }

    /**
     * An empty or null path gets its own message and skips the pattern check, so each reference
     * yields at most one message here.
     */
    private void checkReferencesPath(References references, String elementCode, DomainImportValidationContext ctx) {
        if (references == null) return;
        for (Reference ref : references.getReference()) {
            if (StringUtils.isEmpty(ref.getPath())) {
                ctx.addValidationMessage(new ValidationMessage("REFERENCE", Messages.message("domain.import.element.emptyRefrence", elementCode)));
                continue;
            }
            // path must be a sequence of /collection[code] segments ending with '/'
            if (!Pattern.matches("(/[\\w.\\-_]+\\[[\\w.\\-_+]+\\])+/", ref.getPath())) {
                ctx.addValidationMessage(new ValidationMessage("REFERENCE", Messages.message("domain.import.element.incorrectRefrence", elementCode, ref.getPath())));
            }
        }
    }

    /**
     * An element that starts a region while its parent has none is reported when its resolved type
     * is not a product, and once a parent has a region each child must carry one too; a given
     * region must also be among the known codes, but a child's region is never compared with its
     * parent's.
     */
    private void checkRegion(DomainElement domainElement, List<String> regionCodes, String parentRegion,
                             StringBuilder pathToComparison, DomainImportValidationContext ctx) {
        // With no region on either side nothing is checked and the type is not looked up, so no
        // type-not-found message comes from here.
        if (StringUtils.isBlank(domainElement.getRegionCode()) && StringUtils.isBlank(parentRegion)) {
            return;
        }

        if (!StringUtils.isBlank(domainElement.getRegionCode()) && !regionCodes.contains(domainElement.getRegionCode())) {
            ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.incorrectRegion",
                domainElement.getCode(), domainElement.getRegionCode())));
        }

        // A failed lookup records a type-not-found message, and the position check below is then
        // skipped because the Optional is empty.
        Optional<DomainType> domainType = getType(pathToComparison, ctx);

        if (!StringUtils.isBlank(domainElement.getRegionCode()) && StringUtils.isBlank(parentRegion) && domainType.isPresent() && isNotProduct(domainType.get())) {
            ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.incorrectRegionPosition", domainElement.getCode())));
            return;
        }

        // Example: parent region set and element region blank gives childWithoutRegion; both set
        // gives no message here even when they differ.
        if (StringUtils.isBlank(domainElement.getRegionCode()) && !StringUtils.isBlank(parentRegion)) {
            ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.childWithoutRegion", domainElement.getCode())));
        }
    }

    /**
     * With C as this element's collection path: if the parent path ends with C, the parent path is
     * reused; if C occurs earlier, as in P+C+D, the path is cut back to P+C; otherwise C is
     * appended. In the first two cases '#' is appended on request, marking the recurring
     * collection.
     */
    private StringBuilder getPathToComparison(String parentPath, DomainElement domainElement, boolean addMultipleIdent) {
        StringBuilder path = new StringBuilder(parentPath);
        String collectionPath = CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()).toString();
        if (parentPath.endsWith(CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()).toString())) {
            if (addMultipleIdent) {
                path.append('#');
            }
        } else if (parentPath.contains(collectionPath)) {
            // A collection recurring through other types: the path is cut back after its first occurrence.
            path.setLength(parentPath.indexOf(collectionPath) + collectionPath.length());
            if (addMultipleIdent) {
                path.append('#');
            }
        } else {
            path.append(CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()));
        }
        return path;
    }

    private void processChildren(StringBuilder path, DomainElement domainElement, List<String> regionCodes,
                                 String parentRegion, DomainImportValidationContext ctx) {
        if (domainElement.getChildren() != null) {
            String parentPath;
            // Children are resolved against the unmarked path: the trailing '#' is dropped, so
            // markers never pile up through nested recursion.
            if (path.charAt(path.length() - 1) == '#') {
                parentPath = path.substring(0, path.length() - 1);
            } else {
                parentPath = path.toString();
            }
            checkCodePerCollection(domainElement.getChildren().getChildElement(), parentPath, regionCodes, parentRegion, ctx);
        }
    }

    private void checkIfCodeDuplicated(Set<String> codePerCollection, DomainElement domainElement, String fullCode,
                                       DomainImportValidationContext ctx) {
        // Every occurrence after the first is reported, each with its own message.
        if (codePerCollection.contains(fullCode)) {
            ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.multipleElement", domainElement.getCode())));
        }

        codePerCollection.add(fullCode);
    }

    private void checkAttributes(DomainElement domainElement, StringBuilder pathToComparison, DomainImportValidationContext ctx) {
        if (domainElement.getDomainAttributes() == null) {
            return;
        }
        // When the type cannot be found, getType has already recorded that and the attributes are
        // not checked.
        getType(pathToComparison, ctx)
            .ifPresent(type -> checkDomainAttributes(domainElement.getDomainAttributes().getDomainAttribute(),
                type.getTypeAttributes(), domainElement.getCode(), ctx)
            );
    }

    private Optional<DomainType> getType(StringBuilder pathToComparison, DomainImportValidationContext ctx) {
        DomainType type = ctx.getTypeByPath().get(pathToComparison.toString());
        if (type == null) {
            ctx.addValidationMessage(new ValidationMessage("TYP", Messages.message("domain.import.type.typeNotExist", pathToComparison.toString())));
        }
        return Optional.ofNullable(type);
    }

    private void checkDomainAttributes(List<DomainAttribute> domainAttribute, DomainTypeAttributes typeAttributes,
                                       String elementCode, DomainImportValidationContext ctx) {
        // A type with no attributes section makes the element's attributes invalid as a whole: one
        // message is added and the individual attributes are not examined.
        if (typeAttributes == null) {
            ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.incorrectAttribute", elementCode)));
            return;
        }

        Set<String> codes = new HashSet<>();
        for (DomainAttribute dAttr : domainAttribute) {
            // The duplicate and existence checks are independent, so one attribute can produce
            // both messages.
            if (codes.contains(dAttr.getAttributeCode())) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT",
                    Messages.message("domain.import.element.mutipleAttribute", elementCode, dAttr.getAttributeCode())));
            }
            codes.add(dAttr.getAttributeCode());

            if (!isAttrInDefinition(typeAttributes, dAttr)) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT",
                    Messages.message("domain.import.element.attributeNotExist", elementCode, dAttr.getAttributeCode())));
            }
        }
    }

    private boolean isAttrInDefinition(DomainTypeAttributes typeAttributes, DomainAttribute dAttr) {
        // Linear scan with an exact, case-sensitive match on the code.
        for (DomainTypeAttribute tAttr : typeAttributes.getTypeAttribute()) {
            if (tAttr.getCode().equals(dAttr.getAttributeCode())) {
                return true;
            }
        }
        return false;
    }

    private void checkExtraAttributes(DomainElement domainElement, DomainImportValidationContext ctx) {
        if (domainElement.getDomainExtraAttrs() == null) {
            return;
        }
        Set<String> codes = new HashSet<>();
        for (DomainExtraAttribute attr : domainElement.getDomainExtraAttrs().getDomainExtraAttr()) {
            // A repeated code and an empty code are reported separately, so an empty code seen
            // twice yields both messages on its second occurrence.
            if (codes.contains(attr.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT",
                    Messages.message("domain.import.element.mutipleExtraAttr", domainElement.getCode(), attr.getCode())));
            }
            if (ValidationUtilities.isEmptyCode(attr.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT", attr.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(Messages.message("domain.import.element.extraAttrCode"))));
            }
            codes.add(attr.getCode());
        }
    }

    private boolean isNotProduct(DomainType type) {
        // A type with no nature counts as not a product, since null differs from PRODUCT.
        return type.getTypeNature() != TypeNature.PRODUCT;
    }


    protected void checkMultiplicity(DomainElement domainElement, Set<Triple<String, String, String>> collectionCodeRegionVersion,
                                     String pathToComparison, DomainImportValidationContext ctx) {
        // Only the collection codes of earlier siblings are compared, not type codes; the other
        // two slots of each triple stay null.
        DomainTypeCollection collection = ctx.getCollectionByPath().get(pathToComparison);
        Set<String> collectionCode = getCollectionCodesFrom(collectionCodeRegionVersion);
        try {
            if (collection == null) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.noCollectionForPath",
                    domainElement.getCode(), pathToComparison)));
                return;
            }

            // Example: two siblings in the same single-valued collection. The first finds the set
            // empty and passes, the finally block records its code, and the second is reported.
            if (!collection.isMultiple() && collectionCode.contains(domainElement.getCollectionCode())) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT",
                    Messages.message("domain.import.element.mutipleOccurence", domainElement.getCode(), domainElement.getCollectionCode())));
            }
        } finally {
            // Runs on the early return too, so an element whose collection is unknown still counts
            // as an occupant for later siblings.
            collectionCodeRegionVersion.add(Triple.of(domainElement.getCollectionCode(), null, null));
        }
    }

    private Set<String> getCollectionCodesFrom(Set<Triple<String, String, String>> collectionCodeRegionVersion) {
        return collectionCodeRegionVersion.stream().map(Triple::getLeft).collect(Collectors.toSet());
    }

    public static ConfigurationValidator getInstance() {
        return instance;
    }
}
