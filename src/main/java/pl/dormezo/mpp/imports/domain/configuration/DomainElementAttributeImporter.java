/*
 * Imports the attributes of one domain element, replacing them with the attributes described in
 * the XML. It records counts of created, modified, unchanged and deleted attributes in the import
 * status taken from the element import context. Its order value is 1, and it reads the attribute
 * context, params and status from that context. An empty XML list deletes all current attributes.
 * Otherwise each XML attribute is rebuilt by the factory, compared with the current attribute of
 * the same key, and appended to the context's result list. The difference flag comes from the
 * status's modified-attribute count before and after.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import javax.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

@Component
@Order(1)
class DomainElementAttributeImporter implements DomainConfigurationImporter {

    private static final Logger log = LoggerFactory.getLogger(DomainElementAttributeImporter.class);
    private final DomainElementAttributeFactory domainElementAttributeFactory;

    @Override
    public void process(@NotNull DomainElementImportContext domainElementImportContext) {
        String elementCode = domainElementImportContext.getElementCode();

        log.debug("Importing attributes for domain element {}", elementCode);

        DomainImportStatus domainImportStatus = domainElementImportContext.domainImportStatus();
        DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> ctx =
                domainElementImportContext.attributesImportContext();

        // No attributes in the xml element - they will be deleted
        if (areAllElementsToDelete(ctx)) {
            // Read before the map is cleared, because deleteAllElements empties it and also raises
            // the difference flag itself.
            int attributesCount = ctx.getElementsSize();
            domainImportStatus.addDeletedElementsAttributes(attributesCount);
            log.debug("Deleting all attributes (count {}) for domain element {}", attributesCount, elementCode);
            ctx.deleteAllElements();
            return;
        }

        // Modified attributes count before import
        int modifiedAttributesCountBeforeImport = domainImportStatus.countModifiedAttributes();
        log.debug("Modified attributes for domain element {} before import: {}", elementCode, modifiedAttributesCountBeforeImport);

        // The status keeps running totals, so only the change between the counts read before and
        // after this call shows whether it modified anything.
        doImport(ctx, domainElementImportContext.params(), domainImportStatus, elementCode);

        // Modified attributes count after import
        int modifiedAttributesCountAfterImport = domainImportStatus.countModifiedAttributes();
        log.debug("Modified attributes for domain element {} after import: {}", elementCode, modifiedAttributesCountAfterImport);

        // Overwrites any earlier value of the flag on this context.
        ctx.setDifference(modifiedAttributesCountBeforeImport != modifiedAttributesCountAfterImport);
    }

    private void doImport(DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> ctx,
                          DomainElementImportParams params,
                          DomainImportStatus domainImportStatus,
                          String elementCode) {
        // Working copy of the existing attributes, keyed by collection type code and attribute code
        Map<DomainConfigurationImportContext.ElementKeyWrapper, DomainElementAttributeDto> allAttributes = new HashMap<>(ctx.getElements());
        // An AtomicInteger because the lambda can only capture effectively final locals. It counts
        // XML attributes that matched a current one.
        AtomicInteger exist = new AtomicInteger();

        // Each xml attribute gets a new value and is counted as created, modified or unchanged
        ctx.getXmlElements().forEach(wrapper -> {
            DomainAttribute xmlAttribute = wrapper.xmlElement();
            String collectionTypeCode = wrapper.collectionTypeCode();

            // Counted for every XML attribute, whatever the outcome.
            domainImportStatus.incrementElementAttribute();
            String attributeCode = xmlAttribute.getAttributeCode();
            DomainConfigurationImportContext.ElementKeyWrapper contextKey =
                    new DomainConfigurationImportContext.ElementKeyWrapper(collectionTypeCode, attributeCode);
            DomainElementAttributeDto attribute = allAttributes.get(contextKey);

            // When this gives null, the factory sets no id on the new attribute.
            DomainTypeAttributeDto typeAttribute = params.getTypeAttribute(attributeCode);

            DomainElementAttributeDto newAttribute = domainElementAttributeFactory.create(xmlAttribute, typeAttribute);

            // The current DTO is compared with the XML attribute itself, not with the rebuilt DTO.
            if (Objects.isNull(attribute)) {
                log.debug("Adding new attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                domainImportStatus.incrementElementsAttributeCreated();
            } else if (!DomainComparator.isEquals(attribute, xmlAttribute)) {
                exist.getAndIncrement();
                log.debug("Changing attribute with value {} for domain element {}", newAttribute.getValue(), elementCode);
                domainImportStatus.incrementElementsAttributeModified();
            } else {
                exist.getAndIncrement();
                log.debug("Attribute with value {} for domain element {} not changed", newAttribute.getValue(), elementCode);
                domainImportStatus.incrementElementAttributeTheSame();
            }

            // New, changed and unchanged attributes are all added, so the result list follows the
            // XML order.
            ctx.add(newAttribute);
            // Once the key is removed, a later XML attribute with the same key finds nothing and
            // is counted as created.
            allAttributes.remove(contextKey);
        });

        // Current attributes minus matched ones. For example, 5 current attributes with 3 matched
        // by the XML give 2 deleted.
        int removedAttributesCount = ctx.getElementsSize() - exist.get();
        domainImportStatus.addDeletedElementsAttributes(removedAttributesCount);
    }

    public DomainElementAttributeImporter(DomainElementAttributeFactory domainElementAttributeFactory) {
        this.domainElementAttributeFactory = domainElementAttributeFactory;
    }
}
