package pl.dormezo.mpp.imports.domain.configuration;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;

interface DomainConfigurationImporter {

    void process(@NotNull DomainElementImportContext domainElementImportContext);

    /**
     * Xml elements are empty while current elements exist and unused ones are kept. So there is nothing to do.
     */
    default <T extends AbstractCommonDto, U> boolean isNothingToImport(DomainConfigurationImportContext<T, U> ctx, boolean isDeleteUnused) {
        // True only when the xml is empty, current elements exist, and unused elements are kept.
        return ctx.isXmlEmptyAndElementsNot() && !isDeleteUnused;
    }

    /**
     * All elements should be deleted - xml elements are empty and unused ones are to be deleted.
     */
    default <T extends AbstractCommonDto, U> boolean areAllElementsToDelete(DomainConfigurationImportContext<T, U> ctx, boolean isDeleteUnused) {
        // This is also true when there are no current elements. Deleting from an empty set then
        // changes nothing.
        return ctx.isXmlEmpty() && isDeleteUnused;
    }

    /**
     * All elements should be deleted because xml elements is empty.
     */
    default <T extends AbstractCommonDto, U> boolean areAllElementsToDelete(DomainConfigurationImportContext<T, U> ctx) {
        // Ignores the delete-unused setting: an empty xml always means deleting everything.
        return ctx.isXmlEmpty();
    }
}
