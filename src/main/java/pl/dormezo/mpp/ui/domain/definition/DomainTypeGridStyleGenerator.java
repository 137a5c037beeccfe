/*
 * Picks a grid row style: "root" for root types, "edit-in-table" for the type being edited in the
 * definition component, otherwise none.
 */
package pl.dormezo.mpp.ui.domain.definition;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

class DomainTypeGridStyleGenerator {

    private DomainTypeDefinitionComponent definitionComponent;

    DomainTypeGridStyleGenerator(final DomainTypeDefinitionComponent definitionComponent) {
        this.definitionComponent = definitionComponent;
    }

    String getStyle(final DomainTypeDto dto) {
        if (dto.isRootType()) {
            return "root";
        }
        if (definitionComponent.isCurrentlyEdited(dto)) {
            return "edit-in-table";
        }
        return null;
    }
}
