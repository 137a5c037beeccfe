/*
 * Checks that every reference inside the imported domain elements points at an element present in
 * the same import. findReferences gathers references from all nesting levels. Each reference path
 * is split into collection[code] segments, which are matched one level at a time: first against
 * the top-level elements, then against the children of all matches. A segment with no match adds a
 * WARNING message at ELEMENT_LEVEL to the context and stops the search for that reference. The
 * class keeps no state of its own.
 */
package pl.dormezo.mpp.imports.domain.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.ChildElement;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.Reference;

/**
 * Odpowiada za sprawdzenie referencji
 */
public class ReferenceValidator {

    private static final ReferenceValidator instance = new ReferenceValidator();

    private ReferenceValidator() {

    }

    public void checkAllReferencedElementsExists(DomainImportValidationContext ctx) {
        // A missing elements section is treated as an empty one, so no reference is found and no
        // message is added.
        DomainElements domainElements = Optional.ofNullable(ctx.getDomain().getDomainElements())
            .orElse(new DomainElements());
        List<Reference> foundReferences = findReferences(domainElements.getDomainElement());

        foundReferences.forEach(ref -> tryFindReferencedElementOrAddWarning(ref, domainElements.getDomainElement(), ctx));
    }

    private void tryFindReferencedElementOrAddWarning(Reference reference, List<DomainElement> domainElements, DomainImportValidationContext ctx) {
        // StringUtils.split drops empty tokens, and only tokens containing both brackets are kept,
        // e.g. /coll[A]/sub[B]/ gives code A in collection coll, then code B in collection sub. A
        // path with no bracketed token yields an empty iterator and passes without any check.
        String[] pathSplitted = StringUtils.split(reference.getPath(), "/");
        Iterator<Element> elementIterator = Arrays.stream(pathSplitted)
            .filter(this::isCollection)
            .map(Element::from)
            .iterator();

        tryFindElementInDomainConfiguration(reference, elementIterator, domainElements, ctx);
    }

    private void tryFindElementInDomainConfiguration(Reference reference, Iterator<Element> elementIterator, List<DomainElement> domainElements, DomainImportValidationContext ctx) {
        // Every segment has been matched, so the reference resolves and nothing is added.
        if (!elementIterator.hasNext()) {
            return;
        }
        Element currentElement = elementIterator.next();
        // Several elements may match one segment; their children are then searched together at the
        // next level.
        List<DomainElement> matchingDomainElements = domainElements.stream()
            .filter(currentElement::isEqual)
            .toList();
        if (matchingDomainElements.isEmpty()) {
            addWarningMessage(reference, ctx);
        } else {
            continueSearch(reference, elementIterator, ctx, matchingDomainElements);
        }
    }

    private void continueSearch(Reference reference, Iterator<Element> elementIterator, DomainImportValidationContext ctx, List<DomainElement> elements) {
        // Elements without children contribute nothing; if no match has children and another
        // segment remains, the next call sees an empty list and adds the warning.
        List<DomainElement> childElements = elements.stream()
            .map(DomainElement::getChildren)
            .filter(Objects::nonNull)
            .map(ChildElement::getChildElement)
            .flatMap(Collection::stream)
            .toList();

        tryFindElementInDomainConfiguration(reference, elementIterator, childElements, ctx);
    }

    private void addWarningMessage(Reference reference, DomainImportValidationContext ctx) {
        String message = "Referenced " + reference.getPath() + " in collection " + reference.getCollectionCode() + " does not exists";
        ctx.addValidationMessage(new ValidationMessage(
            ValidationMessage.Status.WARNING,
            DomainImportValidationContext.ELEMENT_LEVEL,
            message
            )
        );
    }

    private boolean isCollection(String path) {
        return path.contains("[") && path.contains("]");
    }

    private List<Reference> findReferences(List<DomainElement> domainElements) {
        List<Reference> references = new ArrayList<>();
        // CollectionUtils.isEmpty also accepts null, which ends the recursion at elements whose
        // child list is missing.
        if (CollectionUtils.isEmpty(domainElements)) {
            return references;
        }
        // References of this level are collected before those of descendants, so the list covers
        // every nesting level in that order.
        domainElements.stream()
            .filter(e -> e.getReferences() != null)
            .forEach(e -> references.addAll(e.getReferences().getReference())
            );
        domainElements.stream()
            .filter(e -> e.getChildren() != null)
            .forEach(e -> references.addAll(findReferences(e.getChildren().getChildElement())));
        return references;
    }

    public static ReferenceValidator getInstance() {
        return instance;
    }

    private record Element(String code, String collectionCode) {
        /**
         * Splits at the first '[': the text before it is the collection code, and the text up to
         * the next ']' is the element code, e.g. sub[B] gives collection sub and code B.
         */
        private static Element from(String path) {
            int codeBegin = path.indexOf("[");
            String code = StringUtils.substringBetween(path, "[", "]");
            String collectionCode = path.substring(0, codeBegin);

            return new Element(code, collectionCode);
        }

        /**
         * A match needs both the element code and the collection code to be equal.
         */
        boolean isEqual(DomainElement element) {
            return code.equals(element.getCode())
                && collectionCode.equals(element.getCollectionCode());
        }

    }
}
