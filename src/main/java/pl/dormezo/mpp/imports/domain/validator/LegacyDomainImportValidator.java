/*
 * Validates an imported domain file in two passes that share one DomainImportValidationContext,
 * collecting every finding as a critical error rather than stopping early. The definition pass
 * counts the types and checks their codes, collections and attributes. It also requires exactly
 * one root type, and from that root it recursively fills the context's collection-path set and its
 * path-to-collection and path-to-type maps. The element pass runs only when elements are imported
 * and the definition pass left no critical errors. It recursively walks the element tree, resolves
 * each element's path against those maps, and checks codes, attributes, multiplicity, regions and
 * references, so it must run after the definition pass.
 */
package pl.dormezo.mpp.imports.domain.validator;

import static org.apache.commons.lang3.tuple.Triple.of;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator.isInvalidCode;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.getEmptyCodeMessage;
import static pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities.isEmptyCode;
import static pl.dormezo.mpp.utils.Messages.message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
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
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Old implementation of domain import validator. Uses recursion to validate file.
 */
@Component
@Deprecated
@AllArgsConstructor
public class LegacyDomainImportValidator implements DomainImportValidator {

  private static final Logger log = LoggerFactory.getLogger(LegacyDomainImportValidator.class);

  /**
   * Supplies the region codes allowed for the profile pair; checkRegion tests element region codes
   * against this list.
   */
  private final DomainExpImpService domainExpImpService;

  @Override
  public void validate(DomainImportValidationContext ctx) {

    boolean onlyDefinition = ctx.getImportConfiguration().isOnlyDefinition();
    ProgressListener progressListener = ctx.getImportConfiguration().getProgressListener();

    String profileCode = ctx.getImportConfiguration().getProfileCode();

    validate(ctx.getDomain(),
        domainExpImpService.getRegionCodes(profileCode, ctx.getConfigurationProfileCode()),
        onlyDefinition,
        ctx);

    int totalElements = ctx.getTotal(onlyDefinition);
    // The progress step is sized at the counted total plus one.
    progressListener.nextFile(message("domain.import.step1"), totalElements + 1);

    // A missing elements block is a critical error only when elements are expected; the element
    // pass itself silently skips a null block.
    if (!onlyDefinition && ctx.getDomain().getDomainElements() == null) {
      ctx.addCriticalError(new ValidationMessage("XML", Messages.message("domain.import.noElements")));
    }

  }

  private void validate(DomainDefinition domainDefinition, List<String> regionCodes, boolean onlyDefinition,
                        DomainImportValidationContext ctx) {

    validateBusinessCorrectness(domainDefinition, regionCodes, onlyDefinition, ctx);
  }

  private void validateBusinessCorrectness(DomainDefinition domainDefinition, List<String> regionCodes,
                                           boolean onlyDefinition, DomainImportValidationContext ctx) {

    // Definition checks always run first because they fill the collection paths and type and
    // collection maps that every element check reads.
    checkDefinition(domainDefinition.getDomainTypes().getDomainType(), ctx);

    if (!onlyDefinition && domainDefinition.getDomainElements() != null) {
      checkDomain(domainDefinition.getDomainElements().getDomainElement(), regionCodes, ctx);
    }
  }

  private void checkDomain(List<DomainElement> domainElements, List<String> regionCodes, DomainImportValidationContext ctx) {

    // findCollectionPaths builds no paths once any critical error exists, so checking elements
    // then would only flag every element as being in an incorrect collection.
    if (ctx.hasCriticalErrors()) {
      return;
    }

    // Resets the element counter so repeated validation with the same context counts from zero.
    ctx.resetTotalElements();

    // Top-level elements start with an empty parent path and no parent region.
    checkCodePerCollection(domainElements, "", regionCodes, "", ctx);
  }

  /**
   * Validates one list of sibling elements and recurses into children; both sets are local, so
   * duplicate-code and multiplicity checks apply only among siblings under the same parent.
   */
  private void checkCodePerCollection(List<DomainElement> domainElements, String parentPath,
                                      List<String> regionCodes, String parentRegion,
                                      DomainImportValidationContext ctx) {

    // pamieta domain element code per collection
    Set<String> codePerCollection = new HashSet<>();
    // Only the left slot of each triple is filled; the other two stay null.
    Set<Triple<String, String, String>> collectionCodeRegionVersion = new HashSet<>();

    for (DomainElement domainElement : domainElements) {

      // Counted before any check, so elements skipped below still add to the total.
      ctx.incrementTotalElements();

      // Combining the collection code and type code with the element code keeps equal element
      // codes in different sibling collections from being reported as duplicates.
      String fullCode = getFullCodeFor(domainElement);

      // Runs before the collection check, so an element later skipped for a wrong collection still
      // occupies its code.
      checkIfCodeDuplicated(codePerCollection, domainElement, fullCode, ctx);

      // This path may end in '#' when the element repeats a collection already on its parent path;
      // it is used for the membership test and as the base for children.
      StringBuilder path = getPathToComparison(parentPath, domainElement, true);

      // Both forms are accepted because the definition pass replaces a recurring path with its '#'
      // form; on failure, `continue` skips all remaining checks and the element's children.
      if (!ctx.getCollectionPaths().contains(path.toString()) && !ctx.getCollectionPaths().contains(path.toString() + '#')) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            message("domain.import.element.incorrectCollection", domainElement.getCode())));
        continue;
      }

      if (isInvalidCode(domainElement.getCode())) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT", domainElement.getCode() + " - " + message("common.incorrectCodeCharacter")));
      }

      if (isEmptyCode(domainElement.getCode())) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT", domainElement.getName() + " - " + getEmptyCodeMessage(message("domainElement.code"))));
      }

      // The unmarked path (no '#') is the key used in the context's type and collection maps.
      checkAttributes(domainElement, getPathToComparison(parentPath, domainElement, false), ctx);

      checkExtraAttributes(domainElement, ctx);

      checkMultiplicity(domainElement, collectionCodeRegionVersion, getPathToComparison(parentPath, domainElement, false).toString(), ctx);

      // Uses the region passed down from the parent, not one looked up from the context.
      checkRegion(domainElement, regionCodes, parentRegion, getPathToComparison(parentPath, domainElement, false), ctx);

      // Children receive this element's own region code as their parent region.
      processChildren(path, domainElement, regionCodes, domainElement.getRegionCode(), ctx);

      checkReferencesPath(domainElement.getReferences(), domainElement.getCode(), ctx);

      checkIfReferencesAndChildrenWithTheSameCode(domainElement, ctx);
    }

  }

  /**
   * Builds the key used by the sibling duplicate check: the full collection code, a '-' and the
   * element code.
   */
  protected String getFullCodeFor(DomainElement domainElement) {
    return CollectionPathBuilder.getFullCollectionCode(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode())
        .append('-')
        .append(domainElement.getCode())
        .toString();
  }

  /**
   * Enforces two rules for one element's references: no reference may point at the same code as
   * one of its children in the same collection, and no two references may share collection code,
   * type code and target code.
   */
  private void checkIfReferencesAndChildrenWithTheSameCode(DomainElement domainElement, DomainImportValidationContext ctx) {
    if (domainElement.getReferences() == null) {
      return;
    }

    Map<String, Set<String>> childrenCodesByCollection = new HashMap<>();

    if (domainElement.getChildren() != null) {
      for (DomainElement child : domainElement.getChildren().getChildElement()) {
        // Children are grouped under a key of type code, '-' and collection code, the same key the
        // references are looked up with below.
        Set<String> codes = childrenCodesByCollection.computeIfAbsent(getCollectionUID(child.getCollectionTypeCode(), child.getCollectionCode()), k -> new HashSet<>());
        codes.add(child.getCode());
      }
    }

    Set<ReferenceDetails> referenceCodes = new HashSet<>();

    for (Reference ref : domainElement.getReferences().getReference()) {
      // Takes the text inside the last bracket pair, e.g. "/a[x]/b[y]/" gives "y]/" after the last
      // '[' and then "y" before the first ']'.
      String code = StringUtils.substringBefore(StringUtils.substringAfterLast(ref.getPath(), "["), "]");

      Set<String> elCodes = childrenCodesByCollection.get(getCollectionUID(ref.getCollectionTypeCode(), ref.getCollectionCode()));
      if (elCodes != null && elCodes.contains(code)) {
        ctx.addCriticalError(new ValidationMessage("REFERENCE", message("domain.import.element.duplicatedRefrenceWithElement", ref.getPath(), domainElement.getCode(), code)));
      }

      // The set below relies on ReferenceDetails' value-based equals and hashCode, so a repeat is
      // detected even for separate Reference objects.
      ReferenceDetails refDetails = new ReferenceDetails(ref.getCollectionCode(), ref.getCollectionTypeCode(), code);

      if (referenceCodes.contains(refDetails)) {
        ctx.addCriticalError(new ValidationMessage("REFERENCE", message("domain.import.element.duplicatedRefrence", ref.getPath(), domainElement.getCode(), code)));
      }

      // Added after the check, so the first occurrence is never flagged and each later repeat is.
      referenceCodes.add(refDetails);
    }
  }

  /**
   * String concatenation turns a null part into the text "null", so two null codes still produce
   * matching keys.
   */
  private String getCollectionUID(String typeCode, String code) {

    return typeCode + '-' + code;
  }

  private void checkReferencesPath(References references, String elementCode, DomainImportValidationContext ctx) {

    if (references == null) {
      return;
    }

    for (Reference ref : references.getReference()) {

      // An empty path gets its own message and skips the format check.
      if (StringUtils.isEmpty(ref.getPath())) {
        ctx.addCriticalError(new ValidationMessage("REFERENCE", message("domain.import.element.emptyRefrence", elementCode)));
        continue;
      }

      // The whole path must be one or more "/name[code]" segments followed by a final '/'; e.g.
      // "/col[A1]/sub[B-2]/" matches, "/col[A1]" fails for lacking the trailing slash, and only
      // the bracketed part may contain '+'.
      if (!Pattern.matches("(/[\\w.\\-_]+\\[[\\w.\\-_+]+\\])+/", ref.getPath())) {
        ctx.addCriticalError(new ValidationMessage("REFERENCE", message("domain.import.element.incorrectRefrence", elementCode, ref.getPath())));
      }

    }
  }

  /**
   * Region rules: a set region must be a known code, a region may start below a region-less parent
   * only on a product-type element, and every child of a regioned parent must carry a region.
   */
  private void checkRegion(final DomainElement domainElement, final List<String> regionCodes,
                           final String parentRegion, final StringBuilder pathToComparison,
                           final DomainImportValidationContext ctx) {

    // Neither the element nor its parent has a region, so none of the rules apply and getType is
    // not called.
    if (StringUtils.isBlank(domainElement.getRegionCode()) && StringUtils.isBlank(parentRegion)) {
      return;
    }

    if (!StringUtils.isBlank(domainElement.getRegionCode())
        && !regionCodes.contains(domainElement.getRegionCode())) {
      ctx.addCriticalError(new ValidationMessage("ELEMENT",
          message("domain.import.element.incorrectRegion", domainElement.getCode(), domainElement.getRegionCode())));
    }

    // getType also records a missing type as its own error, in addition to any region error.
    Optional<DomainType> domainType = getType(pathToComparison, ctx);
    // Starting a region on a non-product type is reported once, and the remaining check cannot
    // apply because the element has a region.
    if (!StringUtils.isBlank(domainElement.getRegionCode()) && StringUtils.isBlank(parentRegion)
        && domainType.isPresent() && isNotProduct(domainType.get())) {
      ctx.addCriticalError(new ValidationMessage("ELEMENT",
          message("domain.import.element.incorrectRegionPosition", domainElement.getCode())));
      return;
    }

    // Only the presence of a child region is required; it is not compared with the parent's
    // region.
    if (StringUtils.isBlank(domainElement.getRegionCode()) && !StringUtils.isBlank(parentRegion)) {
      ctx.addCriticalError(new ValidationMessage("ELEMENT",
          message("domain.import.element.childWithoutRegion", domainElement.getCode())));
    }

  }

  private boolean isNotProduct(DomainType type) {
    return type.getTypeNature() != TypeNature.PRODUCT;
  }

  /**
   * Looks up the collection by the unmarked path; a collection that is not multiple may hold at
   * most one element among the siblings of one list.
   */
  protected void checkMultiplicity(DomainElement domainElement,
                                   Set<Triple<String, String, String>> collectionCodeRegionVersion, String pathToComparison, DomainImportValidationContext ctx) {

    DomainTypeCollection collection = ctx.getCollectionByPath().get(pathToComparison);

    // The set of codes already seen is rebuilt from the triples on every call.
    Set<String> collectionCode = getCollectionCodesFrom(collectionCodeRegionVersion);

    try {
      if (collection == null) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            message("domain.import.element.noCollectionForPath", domainElement.getCode(),
                pathToComparison)));
        return;
      }

      if (!collection.isMultiple()
          && collectionCode.contains(domainElement.getCollectionCode())) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            message("domain.import.element.mutipleOccurence", domainElement.getCode(),
                domainElement.getCollectionCode())));
      }
    } finally {
      // In finally, so the collection code is recorded even when no collection was found for the
      // path.
      collectionCodeRegionVersion.add(of(domainElement.getCollectionCode(), null, null));
    }

  }

  private Set<String> getCollectionCodesFrom(Set<Triple<String, String, String>> collectionCodeRegionVersion) {
    return collectionCodeRegionVersion.stream()
        .map(Triple::getLeft)
        .collect(Collectors.toSet());
  }

  /**
   * Extra-attribute codes must be unique within one element and non-empty.
   */
  private void checkExtraAttributes(DomainElement domainElement, DomainImportValidationContext ctx) {

    if (domainElement.getDomainExtraAttrs() == null) {
      return;
    }
    Set<String> codes = new HashSet<>();
    for (DomainExtraAttribute attr : domainElement.getDomainExtraAttrs().getDomainExtraAttr()) {
      if (codes.contains(attr.getCode())) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            message("domain.import.element.mutipleExtraAttr", domainElement.getCode(), attr.getCode())));
      }

      if (isEmptyCode(attr.getCode())) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            attr.getName() + " - " + getEmptyCodeMessage(message("domain.import.element.extraAttrCode"))));
      }

      // Even an empty code is added, so a second empty code is also reported as a duplicate.
      codes.add(attr.getCode());
    }
  }

  /**
   * Attributes are checked only when present, and only against the type found for the unmarked
   * path; a missing type is reported by getType and skips these checks.
   */
  private void checkAttributes(DomainElement domainElement, StringBuilder pathToComparison,
                               DomainImportValidationContext ctx) {

    if (domainElement.getDomainAttributes() == null) {
      return;
    }

    getType(pathToComparison, ctx).ifPresent(type -> checkDomainAttributes(
        domainElement.getDomainAttributes()
            .getDomainAttribute(), type.getTypeAttributes(), domainElement.getCode(), ctx));
  }

  /**
   * Reports a path with no registered type as a TYP error and returns empty, so callers need not
   * report it again.
   */
  private Optional<DomainType> getType(StringBuilder pathToComparison,
                                       DomainImportValidationContext ctx) {
    DomainType type = ctx.getTypeByPath().get(pathToComparison.toString());
    if (type == null) {
      ctx.addCriticalError(new ValidationMessage("TYP",
          message("domain.import.type.typeNotExist", pathToComparison.toString())));
    }
    return Optional.ofNullable(type);
  }

  private void checkDomainAttributes(List<DomainAttribute> domainAttribute,
                                     DomainTypeAttributes typeAttributes, String elementCode, DomainImportValidationContext ctx) {

    // The element carries attributes but its type declares none, so one error covers all of them
    // and no per-attribute checks follow.
    if (typeAttributes == null) {
      ctx.addCriticalError(new ValidationMessage("ELEMENT",
          message("domain.import.element.incorrectAttribute", elementCode)));
      return;
    }

    Set<String> codes = new HashSet<>();

    for (DomainAttribute dAttr : domainAttribute) {

      // Duplicates are reported for each repeat, while the attribute is still checked against the
      // type.
      if (codes.contains(dAttr.getAttributeCode())) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            message("domain.import.element.mutipleAttribute", elementCode, dAttr.getAttributeCode())));
      }

      codes.add(dAttr.getAttributeCode());

      // check attribute in type
      if (!isAttrInDefinition(typeAttributes, dAttr)) {
        ctx.addCriticalError(new ValidationMessage("ELEMENT",
            message("domain.import.element.attributeNotExist", elementCode, dAttr.getAttributeCode())));
      }
    }

  }

  /**
   * Linear scan of the type's declared attributes by exact code equality.
   */
  private boolean isAttrInDefinition(DomainTypeAttributes typeAttributes, DomainAttribute dAttr) {
    for (DomainTypeAttribute tAttr : typeAttributes.getTypeAttribute()) {
      if (tAttr.getCode().equals(dAttr.getAttributeCode())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A trailing '#' is stripped so that children build their paths on the unmarked parent path.
   */
  private void processChildren(StringBuilder path, DomainElement domainElement,
                               List<String> regionCodes, String parentRegion, DomainImportValidationContext ctx) {

    if (domainElement.getChildren() != null) {
      String parentPath;
      if (path.toString().charAt(path.length() - 1) == '#') {
        parentPath = path.toString().substring(0, path.length() - 1);
      } else {
        parentPath = path.toString();
      }

      checkCodePerCollection(domainElement.getChildren().getChildElement(), parentPath, regionCodes, parentRegion, ctx);
    }
  }

  /**
   * The set is shared by all siblings of one list, so each repeat after the first is reported.
   */
  private void checkIfCodeDuplicated(Set<String> codePerCollection, DomainElement domainElement,
                                     String fullCode, DomainImportValidationContext ctx) {
    // sprawdza czy unikalny kod per collection-parent
    if (codePerCollection.contains(fullCode)) {
      ctx.addCriticalError(new ValidationMessage("ELEMENT",
          message("domain.import.element.multipleElement", domainElement.getCode())));
    }

    codePerCollection.add(fullCode);
  }

  /**
   * Resolves an element's path from its parent path in three cases: the same collection as the
   * parent, a collection that appeared earlier on the path, or a new collection appended.
   */
  private StringBuilder getPathToComparison(String parentPath, DomainElement domainElement,
                                            boolean addMultipleIdent) {

    StringBuilder path = new StringBuilder(parentPath);
    String collectionPath = CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()).toString();

    // The parent already ends with this collection's segment, i.e. the element nests in its own
    // collection, so the path stays the parent's, with '#' appended only when requested.
    if (parentPath.endsWith(
        CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode())
            .toString())) {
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
      // First occurrence of this collection on the path: its segment is appended, with no '#' in
      // this case.
      path.append(
          CollectionPathBuilder.getCollectionPath(domainElement.getCollectionCode(), domainElement.getCollectionTypeCode()));
    }
    return path;
  }

  /**
   * Counts the types and runs per-type code, collection and attribute checks; path building
   * follows only for a non-empty list.
   */
  private void checkDefinition(List<DomainType> domainTypes, DomainImportValidationContext ctx) {

    ctx.resetTotalTypes();

    // check how many root was defined
    DomainType root = null;
    boolean rootError = false;
    Set<String> defCodes = new HashSet<>();
    for (DomainType type : domainTypes) {
      ctx.incrementTotalTypes();

      // Each extra root is reported and sets rootError; root ends as the last root type seen.
      if (type.isRootType()) {
        if (root != null) {
          ctx.addCriticalError(new ValidationMessage("TYP",
              message("domain.import.type.multipleRootType", type.getCode())));
          rootError = true;
        }
        root = type;
      }

      // check multiple codes
      checkCode(defCodes, type, ctx);

      // check multiple collections
      checkCollections(type, ctx);

      // check multiple attributes
      checkAttributes(type, ctx);
    }

    // An empty type list yields neither a missing-root error nor collection paths.
    if (!domainTypes.isEmpty()) {
      validateTypes(domainTypes, root, rootError, ctx);
    }
  }

  private void validateTypes(List<DomainType> domainTypes, DomainType root, boolean rootError, DomainImportValidationContext ctx) {

    // no root for definition
    if (root == null) {
      // With no root there is no starting point for the collection paths, so path building is
      // skipped.
      ctx.addCriticalError(new ValidationMessage("TYP", DomainImportValidationContext.NO_ROOT_MSG));
      return;
    }

    findCollectionPaths(domainTypes, rootError, root, ctx);
  }

  /**
   * Starts process to find collection paths
   */
  private void findCollectionPaths(List<DomainType> domainTypes, boolean rootError, DomainType rootType, DomainImportValidationContext ctx) {
    if (rootType.getTypeCollections() == null) {
      return;
    }

    // Paths are built only when there is exactly one root and no critical error so far, so an
    // element pass on a faulty definition is never given partial maps.
    if (!rootError && !ctx.hasCriticalErrors()) {
      checkCollectionsAndAddToPaths(domainTypes, rootType, "", ctx);
    }
  }

  /**
   * Method is recursive and iterates through domain model structure and adds path to the collection paths set for each collection
   */
  private void checkCollectionsAndAddToPaths(List<DomainType> domainTypes, DomainType parentType, String parentPath, DomainImportValidationContext ctx) {

    // Trace output of the recursive walk, for following path building in logs.
    log.trace("parentType {}, parentPath {}", parentType.getCode(), parentPath);

    for (DomainTypeCollection collection : parentType.getTypeCollections().getTypeCollection()) {

      StringBuilder path = CollectionPathBuilder.getCollectionPath(collection.getCode(), collection.getCollectionTypeCode());
      log.trace("collection {}, path {}", collection.getCode(), path);

      // A collection whose path already occurs in the parent path belongs to a recursive type. It
      // is not descended into again, which stops endless recursion. Instead the path up to its
      // first occurrence is swapped for the same path with a trailing '#' to mark it as a
      // collection that may nest in itself.
      if (!parentPath.contains(path.toString()) && !parentPath.endsWith(path.toString())) {
        // if path isn't used in other parent path, add to path and find child collection
        ctx.getCollectionByPath().put(parentPath + path.toString(), collection);
        // Both the path set and the collection map get the plain path before the walk descends
        // into the collection's type.
        ctx.getCollectionPaths().add(parentPath + path.toString());
        checkTypeAndFindChildCollection(collection.getCollectionTypeCode(), parentPath + path.toString(), domainTypes, ctx);
      } else {
        // The prefix up to the first occurrence, e.g. with parentPath A+B+C and segment B it is
        // A+B, which is then re-added as A+B#.
        String recurringPath = parentPath.substring(0, parentPath.indexOf(path.toString()) + path.length());
        ctx.getCollectionPaths().remove(recurringPath);
        ctx.getCollectionPaths().add(recurringPath + '#');
      }
    }
  }

  /**
   * Finds the first type whose code matches the collection's type code, registers it for the path
   * and continues the walk inside it; an unknown type code is reported as an error.
   */
  private void checkTypeAndFindChildCollection(String collectionTypeCode, String parentPath, List<DomainType> domainTypes, DomainImportValidationContext ctx) {

    for (DomainType domainType : domainTypes) {
      if (collectionTypeCode.equals(domainType.getCode())) {

        // The first type registered for a path is kept.
        if (!ctx.getTypeByPath().containsKey(parentPath)) {
          ctx.getTypeByPath().put(parentPath, domainType);
        }

        // Recursion ends at types without collections and at recurring segments, which are not
        // descended into again.
        if (domainType.getTypeCollections() != null) {
          checkCollectionsAndAddToPaths(domainTypes,
              domainType, parentPath, ctx);
        }
        return;
      }
    }

    ctx.addCriticalError(new ValidationMessage("TYP",
        message("domain.import.type.notExistingCollectionType", collectionTypeCode, parentPath)));
  }

  /**
   * Delegates to the list overload only when the type declares attributes.
   */
  private void checkAttributes(DomainType type, DomainImportValidationContext ctx) {
    if (type.getTypeAttributes() != null) {
      checkAttributes(type.getTypeAttributes().getTypeAttribute(),
          type.getCode(), ctx);
    }
  }

  /**
   * Delegates to the list overload only when the type declares collections.
   */
  private void checkCollections(DomainType type, DomainImportValidationContext ctx) {
    if (type.getTypeCollections() != null) {
      checkCollections(type.getTypeCollections().getTypeCollection(),
          type.getCode(), ctx);
    }
  }

  /**
   * Type codes must be unique across the whole definition, free of invalid characters and
   * non-empty; the code is recorded after the checks, so only later repeats are flagged.
   */
  private void checkCode(Set<String> codes, DomainType type, DomainImportValidationContext ctx) {

    if (codes.contains(type.getCode())) {
      ctx.addCriticalError(new ValidationMessage("TYP",
          message("domain.import.type.multipleType", type.getCode())));
    }

    if (isInvalidCode(type.getCode())) {
      ctx.addCriticalError(new ValidationMessage("TYP", type.getCode() + " - " + message("common.incorrectCodeCharacter")));
    }

    if (isEmptyCode(type.getCode())) {
      ctx.addCriticalError(new ValidationMessage("TYP", type.getName() + " - " + getEmptyCodeMessage(message("domainType.code"))));
    }
    codes.add(type.getCode());
  }


  /**
   * Attribute codes must be unique within one type and non-empty.
   */
  private void checkAttributes(List<DomainTypeAttribute> typeAttributes, String typeCode, DomainImportValidationContext ctx) {

    Set<String> codes = new HashSet<>();
    for (DomainTypeAttribute attr : typeAttributes) {

      if (codes.contains(attr.getCode())) {
        ctx.addCriticalError(new ValidationMessage("TYP",
            message("domain.import.type.multipleAttr", attr.getCode(), typeCode)));
      }

      if (isEmptyCode(attr.getCode())) {
        ctx.addCriticalError(new ValidationMessage("TYP",
            attr.getName() + " - " + getEmptyCodeMessage(message("domainTypeAttribute.code"))));
      }

      codes.add(attr.getCode());
    }

  }

  /**
   * Collection codes must be unique within one type, free of invalid characters and non-empty.
   */
  private void checkCollections(List<DomainTypeCollection> typeCollection, String typeCode, DomainImportValidationContext ctx) {

    Set<String> codes = new HashSet<>();

    for (DomainTypeCollection collection : typeCollection) {

      if (codes.contains(collection.getCode())) {
        ctx.addCriticalError(new ValidationMessage("TYP",
            message("domain.import.type.multipleCollection", collection.getCode(), typeCode)));
      }

      if (isInvalidCode(collection.getCode())) {
        ctx.addCriticalError(new ValidationMessage("TYP", collection.getCode() + " - " + message("common.incorrectCodeCharacter")));
      }

      if (isEmptyCode(collection.getCode())) {
        ctx.addCriticalError(new ValidationMessage("TYP", collection.getName() + " - " + getEmptyCodeMessage(message("domainTypeCollection.code"))));
      }

      codes.add(collection.getCode());
    }

  }

  /**
   * Value object keying a reference by collection code, collection type code and target code, so
   * the duplicate-reference set compares by content.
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
      // Compares exact runtime classes.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ReferenceDetails that = (ReferenceDetails) o;
      // Objects.equals treats two null fields as equal.
      return Objects.equals(collectionCode, that.collectionCode) &&
          Objects.equals(collectionTypeCode, that.collectionTypeCode) &&
          Objects.equals(referenceCode, that.referenceCode);
    }

    @Override
    public int hashCode() {

      // Hashes the same three fields that equals compares, as HashSet lookups require.
      return Objects.hash(collectionCode, collectionTypeCode, referenceCode);
    }
  }
}
