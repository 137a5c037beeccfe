/*
 * Supplies the action cell for each region row: a horizontal layout holding the remove button the
 * presenter builds for that row. The button gets a delete tooltip and is enabled from the rights
 * flag fixed when the provider was created. A null row yields no component.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.ui.Messages;

final class RegionListViewActionCellProvider implements ValueProvider<RegionDto, Component> {

    private static final long serialVersionUID = -3583177545733524175L;

    private transient RegionListPresenter presenter;
    private boolean hasRequiredRights;

    RegionListViewActionCellProvider(RegionListPresenter presenter, boolean hasRequiredRights) {
        this.presenter = presenter;
        this.hasRequiredRights = hasRequiredRights;
    }

    @Override
    public Component apply(RegionDto regionDto) {
        if (regionDto == null) {
            return null;
        }
        return generateActionCell(regionDto);
    }

    private HorizontalLayout generateActionCell(RegionDto bean) {
        HorizontalLayout layout = new HorizontalLayout();

        Button remove = presenter.removeGridAction(bean);
        remove.setDescription(Messages.message("region.tooltips.delete"));
        // The same flag applies to every row, because it is set once in the constructor.
        remove.setEnabled(hasRequiredRights);
        layout.addComponent(remove);

        return layout;
    }
}
