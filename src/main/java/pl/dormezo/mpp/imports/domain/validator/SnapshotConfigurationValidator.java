/*
 * Adapts configuration validation to snapshot imports, where an element is told apart by region
 * and version as well as by code. getFullCodeFor adds region and version to the inherited full
 * code. checkMultiplicity keys duplicates on the triple of collection code, region and version. It
 * records each triple in the caller's set, so one set must be shared across all elements of a run
 * for repeats to be seen.
 */
package pl.dormezo.mpp.imports.domain.validator;

import com.google.common.base.Strings;

import pl.dormezo.mpp.utils.Messages;

import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;

public class SnapshotConfigurationValidator extends ConfigurationValidator {

    @Override
    protected String getFullCodeFor(DomainElement domainElement) {
        String fullCode = super.getFullCodeFor(domainElement);
        String regionCode = domainElement.getRegionCode();
        String versionNumber = domainElement.getVersionNumber();

        // The base code is kept only when both parts are empty; if either is present both are
        // appended, so region PL with an empty version gives base/PL/.
        if (Strings.isNullOrEmpty(regionCode) && Strings.isNullOrEmpty(versionNumber)) {
            return fullCode;
        } else {
            return fullCode + "/" + regionCode + "/" + versionNumber;
        }
    }

    @Override
    protected void checkMultiplicity(DomainElement domainElement, Set<Triple<String, String, String>> collectionCodeRegionVersion, String pathToComparison, DomainImportValidationContext ctx) {
        // The collection is looked up by path in the shared context; a null result means no
        // collection is registered under that path.
        final DomainTypeCollection collection = ctx.getCollectionByPath().get(pathToComparison);

        Triple<String, String, String> tupleOfElement = Triple.of(domainElement.getCollectionCode(), domainElement.getRegionCode(), domainElement.getVersionNumber());

        try {
            if (collection == null) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.noCollectionForPath", domainElement.getCode(), pathToComparison)));
            } else if (!collection.isMultiple() && collectionCodeRegionVersion.contains(tupleOfElement)) {
                ctx.addValidationMessage(new ValidationMessage("ELEMENT", Messages.message("domain.import.element.mutipleOccurence", domainElement.getCode(), domainElement.getCollectionCode())));
            }
        } finally {
            // the element is recorded as seen whatever the outcome of the checks
            collectionCodeRegionVersion.add(tupleOfElement);
        }
    }

}
