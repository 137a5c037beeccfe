/*
 * Merges the extra attributes of one domain element from the XML into its import context and
 * records the outcome in the shared DomainImportStatus. process reads the element code, the
 * delete-unused setting and the extra-attribute sub-context from DomainElementImportContext, then
 * either skips, deletes everything, or runs doImport. doImport matches each XML attribute to an
 * existing one by collection type code and attribute code, sorts it as new, changed or the same,
 * and then drops or keeps the existing attributes the XML did not mention. Finally the
 * sub-context's difference flag is set from whether the status's modified count moved.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

/**
 * Importer responsible for importing extra attributes to already imported domain element shell
 * {@link DomainElementExtraAttrDto} from xml document.
 */
@Slf4j
@Component
@Order(2)
@RequiredArgsConstructor
class DomainElementExtraAttributeImporter implements DomainConfigurationImporter {

    /**
     * Builds the DTO put into the context from an XML attribute and its matching existing DTO,
     * which is null when nothing matches.
     */
    private final DomainElementExtraAttributeFactory domainElementExtraAttributeFactory;

    @Override
    public void process(@NotNull DomainElementImportContext domainElementImportContext) {
        String elementCode = domainElementImportContext.getElementCode();
        log.debug("Importing extra attributes for domain element {}", elementCode);
        boolean isDeleteUnused = domainElementImportContext.isDeleteUnused();

        DomainImportStatus domainImportStatus = domainElementImportContext.domainImportStatus();

        DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> ctx
                = domainElementImportContext.extraAttributesImportContext();

        // Both early-return paths leave the context's difference flag as it was, since
        // setDifference is reached only after doImport.
        if (isNothingToImport(ctx, isDeleteUnused)) {
            log.debug("Xml does not have any extra attribute for domain element {} to import and delete unused is not checked. Skipping", elementCode);
            return;
        }

        if (areAllElementsToDelete(ctx, isDeleteUnused)) {
            // Counted before deleteAllElements so the status records how many existing attributes
            // are removed.
            int extraAttributesCount = ctx.getElementsSize();
            domainImportStatus.addDeletedElementsExtraAttr(extraAttributesCount);
            log.debug("Deleting all extra attributes (count {}) for domain element {}", extraAttributesCount, elementCode);
            ctx.deleteAllElements();
            return;
        }

        // Compared with the count after the import: for example 2 before and 4 after sets the
        // difference flag to true, while equal counts set it to false.
        int modifiedExtraAttributesCountBeforeImport = domainImportStatus.countModifiedExtraAttributes();
        log.debug("Modified extra attributes for domain element {} before import: {}", elementCode, modifiedExtraAttributesCountBeforeImport);

        doImport(ctx, domainImportStatus, isDeleteUnused, elementCode);

        int modifiedExtraAttributesCountAfterImport = domainImportStatus.countModifiedExtraAttributes();
        log.debug("Modified extra attributes for domain element {} after import: {}", elementCode, modifiedExtraAttributesCountAfterImport);
        ctx.setDifference(modifiedExtraAttributesCountBeforeImport != modifiedExtraAttributesCountAfterImport);
    }

    private void doImport(DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> ctx,
                          DomainImportStatus domainImportStatus, boolean isDeleteUnused, String elementCode) {

        // Copied into a new HashMap so removing matched keys below leaves the context's own map
        // untouched; whatever remains after the loop is the existing attributes the XML did not
        // mention.
        Map<DomainConfigurationImportContext.ElementKeyWrapper, DomainElementExtraAttrDto> allExtraAttributes =
                new HashMap<>(ctx.getElements());
        List<DomainElementExtraAttrDto> sameExtraAttributes = new ArrayList<>();
        List<DomainElementExtraAttrDto> newExtraAttributes = new ArrayList<>();
        List<DomainElementExtraAttrDto> changedExtraAttributes = new ArrayList<>();

        ctx.getXmlElements().forEach(wrapper -> {
            DomainExtraAttribute xmlExtraAttribute = wrapper.xmlElement();
            String collectionTypeCode = wrapper.collectionTypeCode();
            // Counted once for each XML entry, whichever branch it takes.
            domainImportStatus.incrementElementExtraAttr();
            String extraAttributeCode = xmlExtraAttribute.getCode();
            DomainConfigurationImportContext.ElementKeyWrapper contextKey =
                    new DomainConfigurationImportContext.ElementKeyWrapper(collectionTypeCode, extraAttributeCode);
            DomainElementExtraAttrDto extraAttribute = allExtraAttributes.get(contextKey);
            DomainElementExtraAttrDto newAttribute = domainElementExtraAttributeFactory.create(xmlExtraAttribute, extraAttribute);

            // No existing attribute under the key means new; otherwise DomainComparator compares
            // the existing DTO with the XML attribute, not with newAttribute, to choose changed or
            // unchanged.
            if (Objects.isNull(extraAttribute)) {
                log.debug("Adding new extra attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                newExtraAttributes.add(newAttribute);
                domainImportStatus.incrementElementsExtraAttrCreated();
            } else if (!DomainComparator.isEquals(extraAttribute, xmlExtraAttribute)) {
                log.debug("Changing extra attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                changedExtraAttributes.add(newAttribute);
                domainImportStatus.incrementElementsExtraAttrModified();
            } else {
                log.debug("Extra attribute with value {} for domain element {} not changed", newAttribute.getValue(), elementCode);
                sameExtraAttributes.add(newAttribute);
                domainImportStatus.incrementElementExtraAttrTheSame();
            }
            // Removing the key marks it as matched; if the XML repeats the same collection type
            // and code, the second entry finds nothing and is counted as new.
            allExtraAttributes.remove(contextKey);
        });
        // With delete unused the leftovers are only counted as deleted and never added back, so
        // they drop out of the rebuilt list; otherwise addUnused keeps them as unchanged.
        if (isDeleteUnused) {
            int extraAttributesCount = allExtraAttributes.size();
            log.debug("Deleting extra attributes (count {}) for domain element {}", extraAttributesCount, elementCode);
            domainImportStatus.addDeletedElementsExtraAttr(extraAttributesCount);
        } else {
            addUnused(ctx, allExtraAttributes, elementCode, domainImportStatus);
        }

        // Added after any unused attributes kept by addUnused, in the order same, new, changed.
        ctx.addAll(sameExtraAttributes);
        ctx.addAll(newExtraAttributes);
        ctx.addAll(changedExtraAttributes);
    }

    private void addUnused(DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> ctx,
                           Map<DomainConfigurationImportContext.ElementKeyWrapper, DomainElementExtraAttrDto> allExtraAttributes,
                           String elementCode,
                           DomainImportStatus domainImportStatus) {
        // Each leftover is counted as unchanged, so an attribute absent from the XML still raises
        // the same-count when unused entries are kept.
        allExtraAttributes.values()
                .stream()
                .map(DomainElementExtraAttrDto::new) // Prevents side effects by copying
                .forEach(extraAttributeCopy -> {
                    log.debug("Extra attribute with value {} for domain element {}, not changed", extraAttributeCopy.getValue(), elementCode);
                    ctx.add(extraAttributeCopy);
                    domainImportStatus.incrementElementExtraAttrTheSame();
                });
    }
}
