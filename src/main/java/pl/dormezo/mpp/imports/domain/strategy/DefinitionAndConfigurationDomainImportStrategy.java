/*
 * Runs a full domain import, covering both type definitions and element configuration, from the
 * definition already parsed into the import context. Types lacking a nature are first defaulted to
 * product, then the types are imported, then the elements, and the status accumulated in the
 * context is returned as the result.
 */
package pl.dormezo.mpp.imports.domain.strategy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportStrategy;
import pl.dormezo.mpp.imports.domain.configuration.DomainElementImporter;
import pl.dormezo.mpp.imports.domain.definition.DomainTypeImporter;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.TypeNature;

@Slf4j
@Component
@RequiredArgsConstructor
class DefinitionAndConfigurationDomainImportStrategy implements DomainImportStrategy {

    private final DomainTypeImporter domainTypeImporter;
    private final DomainElementImporter domainElementImporter;

    @Override
    public DomainImportStatus importDomain(DomainImportContext domainImportContext) {
        log.info("Importing domain definition and configuration...");

        DomainDefinition domainDefinition = domainImportContext.getDomainDefinition();

        // Must run before importTypes: it sets the nature on the parsed types in place, so the
        // importer sees a non-null nature on every type.
        domainDefinition.getDomainTypes().getDomainType().stream().filter(domainType -> domainType.getTypeNature() == null).forEach(domainType -> domainType.setTypeNature(TypeNature.PRODUCT));

        domainTypeImporter.importTypes(domainImportContext, domainDefinition.getDomainTypes().getDomainType());

        domainElementImporter.importDomainElements(domainImportContext);

        return domainImportContext.getDomainImportStatus();
    }

    @Override
    public boolean applies(DomainImportContext domainImportContext) {
        // Chosen only when the import configuration does not restrict the run to the definition.
        return !domainImportContext.getImportConfiguration().isOnlyDefinition();
    }
}
