/*
 * Validates domain elements that belong to a region version, so the same element may appear once
 * per region and version. getFullCodeFor extends the parent's code with region and version.
 * checkMultiplicity checks each element against its collection, which it finds by path in the
 * inherited collectionByPath map, and adds any failure to the inherited criticalErrors.
 */
package pl.dormezo.mpp.imports.domain.xml;

import com.google.common.base.Strings;

import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.utils.Messages;

/**
 * Validator of a domain holding the elements of several region versions: an element may stand
 * once in each region version, so codes and single collections are checked per region and version.
 */
public class DomainSnapshotValidator extends DomainValidator {

    @Override
    protected String getFullCodeFor(DomainElement domainElement) {
        String fullCode = super.getFullCodeFor(domainElement);
        // The parent's code is kept only when both region and version are empty; for example, "X"
        // with region "R1" and version "2" becomes "X/R1/2".
        if (Strings.isNullOrEmpty(domainElement.getRegionCode()) && Strings.isNullOrEmpty(domainElement.getVersionNumber())) {
            return fullCode;
        }
        return fullCode + "/" + domainElement.getRegionCode() + "/" + domainElement.getVersionNumber();
    }

    @Override
    protected void checkMultiplicity(DomainElement domainElement, Set<Triple<String, String, String>> collectionCodeRegionVersion, String pathToComparison) {
        DomainTypeCollection collection = collectionByPath.get(pathToComparison);
        // The caller's set collects these triples across calls, so a repeat means a second element
        // with the same collection code, region and version.
        Triple<String, String, String> tupleOfElement = Triple.of(domainElement.getCollectionCode(), domainElement.getRegionCode(), domainElement.getVersionNumber());
        if (collection == null) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.noCollectionForPath",
                    domainElement.getCode(), pathToComparison)));
        } else if (!collection.isMultiple() && collectionCodeRegionVersion.contains(tupleOfElement)) {
            criticalErrors.add(new XMLValidationMessage(ELEMENT_LEVEL, Messages.message("domain.import.element.mutipleOccurence",
                    domainElement.getCode(), domainElement.getCollectionCode())));
        }
        // The triple is recorded even after an error, including when no collection exists for the
        // path.
        collectionCodeRegionVersion.add(tupleOfElement);
    }
}
