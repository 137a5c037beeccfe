/*
 * Builds the root-level DomainElementImportParams for an import from the profile's type
 * collections, attributes and types, starting at XML path "/" with an empty collection path.
 * Deleting unused elements follows the import configuration. Single-product mode is on exactly
 * when the domain definition's export type is SINGLE_PRODUCT.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;

@Component
class DomainElementImportParamsFactory {
    
    private final DomainTypeService domainTypeService;

    DomainElementImportParams create(DomainImportContext domainImportContext) {
        return new DomainElementImportParams(domainTypeService.getAllTypeCollections(domainImportContext.getProfileCode()),
                domainTypeService.getAllAttributesByTypeIdAndCode(domainImportContext.getProfileCode()),
                domainTypeService.getTypes(domainImportContext.getProfileCode()), "/", "",
                domainImportContext.getImportConfiguration().isDeleteUnused(),
                domainImportContext.getDomainDefinition().getExportType() == ExportType.SINGLE_PRODUCT
        );
    }

    public DomainElementImportParamsFactory(DomainTypeService domainTypeService) {
        this.domainTypeService = domainTypeService;
    }
}
