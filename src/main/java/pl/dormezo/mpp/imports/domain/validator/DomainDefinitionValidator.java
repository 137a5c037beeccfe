/*
 * Validates an imported list of domain types and then walks the collection graph from the root
 * type. checkDefinition counts each type and tracks the root type. It checks the codes of types,
 * collections and attributes, reporting each problem as a "TYP" message on the shared
 * DomainImportValidationContext. When the list is non-empty, a root was found, only one type is
 * flagged as root and no error is recorded yet, checkCollectionsAndAddToPaths and
 * checkTypeAndFindChildCollection call each other to record every reachable collection path in the
 * context's collectionPaths, collectionByPath and typeByPath. The class keeps no per-run state;
 * everything it produces goes into the context passed in.
 */
package pl.dormezo.mpp.imports.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities;

/**
 * Walidacja definicji domeny
 */
public class DomainDefinitionValidator {

    private static final Logger log = LoggerFactory.getLogger(DomainDefinitionValidator.class);

    /**
     * Shared instance returned by getInstance; since the class holds no per-run fields, one
     * instance serves every call.
     */
    private static final DomainDefinitionValidator instance = new DomainDefinitionValidator();

    private DomainDefinitionValidator() {

    }

    /**
     * Resets only the type counter; messages and collection paths already in ctx are kept and
     * added to.
     */
    public void checkDefinition(List<DomainType> domainTypes, DomainImportValidationContext ctx) {
        ctx.resetTotalTypes();
        DomainType root = null;
        boolean rootError = false;
        // Type codes must be unique across the whole list, whereas collection and attribute codes
        // only need to be unique within their own type.
        Set<String> defCodes = new HashSet<>();
        for (DomainType type : domainTypes) {
            ctx.incrementTotalTypes();
            if (type.isRootType()) {
                // A second root is reported but still replaces root, so root ends as the last
                // root-flagged type; rootError later stops the path walk.
                if (root != null) {
                    ctx.addValidationMessage(new ValidationMessage("TYP", Messages.message("domain.import.type.multipleRootType", new Object[]{type.getCode()})));
                    rootError = true;
                }
                root = type;
            }
            checkCode(defCodes, type, ctx);
            checkCollections(type, ctx);
            checkAttributes(type, ctx);
        }

        // An empty list skips validateTypes, so no missing-root message is produced and totalTypes
        // stays 0.
        if (!domainTypes.isEmpty()) {
            validateTypes(domainTypes, root, rootError, ctx);
        }
    }

    /**
     * The duplicate test runs before the code is added, so every repeat after the first occurrence
     * adds its own message, e.g. codes A, B, A, A give two duplicate calls. The three checks are
     * independent, so one code can produce several messages.
     */
    private static void checkCode(Set<String> codes, DomainType type, DomainImportValidationContext ctx) {
        if (codes.contains(type.getCode())) {
            ctx.addValidationMessage(new ValidationMessage("TYP", Messages.message("domain.import.type.multipleType", new Object[]{type.getCode()})));
        }
        if (DomainElementValidator.isInvalidCode(type.getCode())) {
            ctx.addValidationMessage(new ValidationMessage("TYP", type.getCode() + " - " + Messages.message("common.incorrectCodeCharacter")));
        }
        if (ValidationUtilities.isEmptyCode(type.getCode())) {
            ctx.addValidationMessage(new ValidationMessage("TYP", type.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(Messages.message("domainType.code"))));
        }
        codes.add(type.getCode());
    }

    /**
     * A type without a collections element is skipped without any message; checkAttributes below
     * does the same for attributes.
     */
    private static void checkCollections(DomainType type, DomainImportValidationContext ctx) {
        if (type.getTypeCollections() != null) {
            checkCollections(type.getTypeCollections().getTypeCollection(), type.getCode(), ctx);
        }
    }

    private static void checkAttributes(DomainType type, DomainImportValidationContext ctx) {
        if (type.getTypeAttributes() != null) {
            checkAttributes(type.getTypeAttributes().getTypeAttribute(), type.getCode(), ctx);
        }
    }


    /**
     * Attribute codes are checked only for duplicates within this type and for emptiness; the
     * empty-code message is labelled with the attribute's name.
     */
    private static void checkAttributes(List<DomainTypeAttribute> typeAttributes, String typeCode, DomainImportValidationContext ctx) {
        Set<String> codes = new HashSet<>();
        for (DomainTypeAttribute attr : typeAttributes) {
            if (codes.contains(attr.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("TYP", Messages.message("domain.import.type.multipleAttr", new Object[]{attr.getCode(), typeCode})));
            }
            if (ValidationUtilities.isEmptyCode(attr.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("TYP", attr.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(Messages.message("domainTypeAttribute.code"))));
            }
            codes.add(attr.getCode());
        }
    }

    /**
     * Same per-type duplicate check as for attributes, plus the invalid-character check used for
     * type codes; the set is new per call, so equal collection codes in different types are
     * allowed.
     */
    private static void checkCollections(List<DomainTypeCollection> typeCollection, String typeCode, DomainImportValidationContext ctx) {
        Set<String> codes = new HashSet<>();
        for (DomainTypeCollection collection : typeCollection) {
            if (codes.contains(collection.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("TYP", Messages.message("domain.import.type.multipleCollection", new Object[]{collection.getCode(), typeCode})));
            }
            if (DomainElementValidator.isInvalidCode(collection.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("TYP", collection.getCode() + " - " + Messages.message("common.incorrectCodeCharacter")));
            }
            if (ValidationUtilities.isEmptyCode(collection.getCode())) {
                ctx.addValidationMessage(new ValidationMessage("TYP", collection.getName() + " - " + ValidationUtilities.getEmptyCodeMessage(Messages.message("domainTypeCollection.code"))));
            }
            codes.add(collection.getCode());
        }
    }

    /**
     * Without a root there is no starting type for the path walk, so validation ends with
     * NO_ROOT_MSG.
     */
    private static void validateTypes(List<DomainType> domainTypes, DomainType root, boolean rootError, DomainImportValidationContext ctx) {
        if (root == null) {
            ctx.addValidationMessage(new ValidationMessage("TYP", DomainImportValidationContext.NO_ROOT_MSG));
            return;
        }
        findCollectionPaths(domainTypes, rootError, root, ctx);
    }

    private static void findCollectionPaths(List<DomainType> domainTypes, boolean rootError, DomainType rootType, DomainImportValidationContext ctx) {
        // The walk is skipped when the root has no collections, when several roots were flagged,
        // or when ctx already holds any message whose isError is true, including messages added
        // earlier to the same context.
        if (rootType.getTypeCollections() == null || rootError || ctx.hasCriticalErrors()) {
            return;
        }
        // The empty string is the root prefix; every recorded path is the concatenation of
        // segments from the root downward.
        checkCollectionsAndAddToPaths(domainTypes, rootType, "", ctx);
    }

    /**
     * Recursively extends parentPath, which is "" at the root, with one segment per collection. If
     * the segment already occurs in parentPath, the type is reachable from itself. The path up to
     * the segment's first occurrence is then stored with a trailing '#' and not descended again, so
     * cyclic definitions end the recursion.
     */
    private static void checkCollectionsAndAddToPaths(List<DomainType> domainTypes, DomainType parentType, String parentPath, DomainImportValidationContext ctx) {
        log.trace("parentType {}, parentPath {}", parentType.getCode(), parentPath);
        for (DomainTypeCollection collection : parentType.getTypeCollections().getTypeCollection()) {
            StringBuilder path = CollectionPathBuilder.getCollectionPath(collection.getCode(), collection.getCollectionTypeCode());
            log.trace("collection {}, path {}", collection.getCode(), path);
            // Example: with parentPath S1S2S3 and segment S2, recurringPath is S1S2; the plain
            // S1S2 recorded on the way down is removed and S1S2# is added, so the set keeps only
            // the marked form. The cyclic collection is not put into collectionByPath.
            if (parentPath.contains(path.toString()) || parentPath.endsWith(path.toString())) {
                String recurringPath = parentPath.substring(0, parentPath.indexOf(path.toString()) + path.length());
                ctx.getCollectionPaths().remove(recurringPath);
                ctx.getCollectionPaths().add(recurringPath + DomainImportValidationContext.MULTIPLE_IDENT);
                continue;
            }
            // The path is recorded before its type is resolved, so a collection whose type code
            // matches no type still appears in collectionPaths and collectionByPath next to the
            // error message.
            ctx.getCollectionByPath().put(parentPath + path, collection);
            ctx.getCollectionPaths().add(parentPath + path);
            checkTypeAndFindChildCollection(collection.getCollectionTypeCode(), parentPath + path, domainTypes, ctx);
        }
    }

    /**
     * Linear search by code; the first type with a matching code is used, so duplicate type codes
     * resolve to the earlier one in the list.
     */
    private static void checkTypeAndFindChildCollection(String collectionTypeCode, String parentPath, List<DomainType> domainTypes, DomainImportValidationContext ctx) {
        for (DomainType domainType : domainTypes) {
            if (collectionTypeCode.equals(domainType.getCode())) {
                // A type already stored for this path is kept rather than overwritten.
                if (!ctx.getTypeByPath().containsKey(parentPath)) {
                    ctx.getTypeByPath().put(parentPath, domainType);
                }
                // A type without collections ends this branch; otherwise the walk continues from
                // that type with the extended path.
                if (domainType.getTypeCollections() != null) {
                    checkCollectionsAndAddToPaths(domainTypes, domainType, parentPath, ctx);
                }
                return;
            }
        }
        // Reached only when no type has the collection's type code; the message names that code
        // and the path where it was referenced.
        ctx.addValidationMessage(new ValidationMessage("TYP", Messages.message("domain.import.type.notExistingCollectionType", new Object[]{collectionTypeCode, parentPath})));
    }

    public static DomainDefinitionValidator getInstance() {
        return instance;
    }

}
