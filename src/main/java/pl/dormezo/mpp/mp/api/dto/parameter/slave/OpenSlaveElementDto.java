/*
 * Open-element DTO whose title becomes a fixed localized message when the element is new,
 * otherwise the inherited title.
 */
package pl.dormezo.mpp.mp.api.dto.parameter.slave;

import pl.dormezo.mpp.utils.Messages;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;

public class OpenSlaveElementDto extends OpenElementDto {
    private boolean newElement;

    public OpenSlaveElementDto(int selectedElementId, String selectedElementName, int activeElementId, boolean newElement) {
        super(selectedElementId, selectedElementName, activeElementId);
        this.newElement = newElement;
    }

    @Override
    public String getTitle() {
        // newElement is set only in the constructor, so an instance always returns the same kind
        // of title.
        if (newElement) {
            return Messages.message("parametrization.parameters.slave.new");
        }

        return super.getTitle();
    }
}
