/*
 * First step of attaching elements to a region version: a dialog listing the current profile's
 * regions, or a message when there are none. Clicking a row closes this dialog and opens
 * RegionVersionSelectionWindow for that region. It passes along the element ids, element type,
 * result handler and profile code, so the attach itself happens in that second window.
 */
package pl.dormezo.mpp.ui.region.selection;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.util.holders.RegionVersionSelectionWindowValueHolder;

@SuppressWarnings("unchecked") public class RegionSelectionWindow extends ConfirmDialogBox {

	private static final long serialVersionUID = 7296381341606839019L;

	/**
	 * Transient, so it is not serialized with the dialog; a deserialized window would hold null
	 * here.
	 */
	private transient RegionVersionSelectionService selectionService;
	private VerticalLayout layout;
	private List<Integer> selectedIds;
	private MpElementType objectInstance;
	private String currentProfileCode;


	/**
	 * Regions are fetched once, at construction. Both branches add to layout, which
	 * initBodyComponent creates, so that hook must have run before this point.
	 */
	public RegionSelectionWindow(String title, RegionVersionSelectionService selectionService, List<Integer> selectedIds, MpElementType objectInstance, ConfirmDialogBox.MessageBoxResultHandler handler, String currentProfileCode) {
		super();
		setCaption(title);
		this.selectionService = selectionService;
		this.selectedIds = selectedIds;
		this.objectInstance = objectInstance;
		// Stored in the inherited handler field so that openVersionWindow can pass it on to the
		// next window.
		this.handler = handler;
		this.currentProfileCode = currentProfileCode;
		List<RegionDto> regions = selectionService.getAllRegions();
		if (regions.isEmpty()) {
			initMissingRegionInformation();
		} else {
			initGrid(regions);
		}
	}

	private void initMissingRegionInformation() {
		layout.addComponent(new Label(Messages.message("parametrization.functions.missingRegion.msg")));
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setWidth(555, Sizeable.Unit.PIXELS);
		setHeight(360, Sizeable.Unit.PIXELS);
	}

	@Override
	protected Component initBodyComponent() {
		layout = new VerticalLayout();
		return layout;
	}


	private void initGrid(List<RegionDto> regions) {
		Grid<RegionDto> grid = Grids.nestedHyperonGrid();
		grid.setSizeFull();

		// Visible height is capped at six rows: 3 regions give 3 rows, 10 give 6 with scrolling.
		// An empty list never reaches here because the constructor branches away from it.
		int howManyRecord = regions.size();
		grid.setItems(regions);
		grid.setHeightByRows(howManyRecord > 6 ? 6 : howManyRecord);

		grid.addColumn(RegionDto::getId).setCaption(Messages.message("region.id")).setExpandRatio(1).setSortable(false);

		grid.addColumn(RegionDto::getCode).setCaption(Messages.message("region.code")).setExpandRatio(1);

		grid.addColumn(RegionDto::getDescription).setCaption(Messages.message("region.desc")).setExpandRatio(2).setSortable(false);

		// A click on any row picks that region and advances at once.
		grid.addItemClickListener(event -> this.openVersionWindow(event.getItem()));

		layout.addComponent(grid);
	}

	/**
	 * Closes this dialog before opening the next, so only one of the two is shown. The region code
	 * and id travel in the value holder together with the element ids and type.
	 */
	private void openVersionWindow(RegionDto bean) {
		close();
		RegionVersionSelectionWindowValueHolder valueHolder =
			new RegionVersionSelectionWindowValueHolder(bean.getCode(), bean.getId(), selectedIds, objectInstance);
		new RegionVersionSelectionWindow(valueHolder, selectionService, handler, currentProfileCode).open();
	}

}
