/*
 * Shows the versions of one region in a grid inside an info dialog, with their number, description
 * and active flag. The version whose number matches the region's switched version is shown in
 * bold. Clicking a row passes that version to the presenter's selectVersion and closes the window.
 * The list is fetched from the presenter once, when the window is built.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Grid;

import java.util.List;

import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;

public class RegionVersionWindow extends InfoDialogBox {

    private static final long serialVersionUID = -4621758547370883260L;
    private transient RegionMyViewPresenter presenter;
    private transient RegionMyViewDto bean;

    RegionVersionWindow(String title, RegionMyViewPresenter presenter, RegionMyViewDto bean) {
        setCaption(title);
        this.presenter = presenter;
        this.bean = bean;
        initGrid();
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(555, Sizeable.Unit.PIXELS);
        setHeight(360, Sizeable.Unit.PIXELS);
    }

    private void initGrid() {
        Grid<RegionVersionDto> grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();

        // The whole list is loaded here and kept by the grid, so the window does not reflect later
        // changes until it is rebuilt.
        List<RegionVersionDto> elementsToShow = presenter.getRegionVersionList(bean.getId());

        int howManyElements = elementsToShow.size();

        grid.setItems(elementsToShow);
        // The visible height is capped at six rows and never drops below one: 10 versions give 6
        // rows, 3 give 3, and an empty list still gives 1.
        grid.setHeightByRows(howManyElements > 6 ? 6.0 : Math.max(howManyElements, 1));

        grid.addColumn(regionVersion -> regionVersion.getNumber())
                .setCaption(Messages.message(RegionViewUtils.MESSAGE_REGION_NUMBER))
                .setExpandRatio(2);

        grid.addColumn(regionVersion -> regionVersion.getDescription())
                .setCaption(Messages.message(RegionViewUtils.MESSAGE_REGION_DESC))
                .setExpandRatio(5);

        grid.addColumn(regionVersion -> regionVersion.isActive(), new BooleanToYesNoStringValueProvider())
                .setCaption(Messages.message(RegionViewUtils.MESSAGE_REGION_ACTIVE))
                .setExpandRatio(2);

        grid.setStyleGenerator(regionVersion -> generateGridStyle(regionVersion));
        grid.addItemClickListener(event -> processSelection(event.getItem()));
        getLayout().addComponent(grid);
    }

    private String generateGridStyle(RegionVersionDto source) {
        String number = source.getNumber();
        // Compares against the switched version of the region bean given to the constructor, not
        // the clicked row.
        if (number.equals(bean.getSwitchedVersion())) {
            return CSS.BOLD.getStyle();
        }
        // Returning null gives the row no extra style.
        return null;
    }

    /**
     * This parameter is the clicked version and hides the region field of the same name.
     */
    private void processSelection(RegionVersionDto bean) {
        // The presenter is told first, and only then does the window close, so the selection is
        // handed off before the dialog goes away.
        presenter.selectVersion(bean);
        close();
    }

}
