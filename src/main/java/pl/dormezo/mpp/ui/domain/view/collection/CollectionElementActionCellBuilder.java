/*
 * Builds the action cell for one row of a collection element table. When the action provider is in
 * read mode, reference rows get a disabled edit button with an explanatory description and a
 * working remove button. Outside read mode they get no cell at all. Every other element falls back
 * to the standard cell from ActionCellBuilder.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.ExtraActionUtils;
import pl.dormezo.mpp.ui.domain.definition.ActionCellBuilder;

public class CollectionElementActionCellBuilder extends ActionCellBuilder<DomainElementBasicDto> {

    public CollectionElementActionCellBuilder(ActionProvider<DomainElementBasicDto> actionProvider) {
        super(actionProvider);
    }

    @Override
    public HorizontalLayout createStandardActionCell(DomainElementBasicDto dto) {
        if (dto instanceof DomainReferenceDto) {
            if (actionProvider.isReadMode()) {
                final HorizontalLayout layout = Layouts.fullSizeHorizontalLayout();
                final Button editButton = createEditButton(dto);
                layout.addComponent(editButton);

                final Button removeButton = ExtraActionUtils.createRemoveButton(dto, actionProvider.removeAction());
                layout.addComponent(removeButton);
                return layout;
            } else {
                return null;
            }
        } else {
            return super.createStandardActionCell(dto);
        }
    }


    /**
     * The edit button is shown but always disabled, and its description carries the message saying
     * that editing is not available.
     */
    private Button createEditButton(DomainElementBasicDto dto) {
        final Button editButton = ExtraActionUtils.createEditButton(dto, actionProvider.editAction());
        editButton.setEnabled(false);
        editButton.setDescription(Messages.message("domain.configuration.edit.button.not.enable.description"));
        return editButton;
    }
}
