/*
 * Dialog that shows the items of a PickableDataManager in a filterable grid, where a row click
 * picks that item and a per-row button removes it. Items are copied from the manager into a
 * ListDataProvider and reloaded after each removal. Filter edits in the FilterGrid call back
 * filterChanged, which replaces the provider's predicate on name and modifier. The constructor
 * reads grid, so it depends on initBodyComponent having already run during superclass
 * construction. Picking closes the dialog and hands the item to the manager's selectAction.
 */
package pl.dormezo.mpp.util.ui.popup;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.api.picker.Pickable;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.grid.presentation.DatePresentationProvider;

public abstract class PickerPopup<T extends Pickable> extends InfoDialogBox implements FilterComponentGroup.FilterGroupListener {

	private static final String NAME_COLUMN_ID = "name";

	private static final String MODIFIED_BY_COLUMN_ID = "modifiedBy";

	protected FilterGrid<T> grid;
	/**
	 * Marked transient, so it is excluded when the component is serialized.
	 */
	private transient PickableDataManager<T> dataManager;
	protected ListDataProvider<T> dataProvider;

	public PickerPopup(PickableDataManager<T> dataManager) {
		this.dataManager = dataManager;
		dataProvider = new ListDataProvider<>(dataManager.getItems());
		grid.getGridComponent().setDataProvider(dataProvider);
		refreshList();
	}

	private void refreshList() {
		// Refills the provider's own collection in place, so the grid keeps the same provider and
		// refreshAll redraws the new contents.
		Collection<T> items = dataProvider.getItems();

		items.clear();
		items.addAll(dataManager.getItems());
		dataProvider.refreshAll();
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setWidth(600.0f, Sizeable.Unit.PIXELS);
		setHeight(420.0f, Sizeable.Unit.PIXELS);
	}

	@Override
	protected Component initBodyComponent() {
		VerticalLayout mainContainer = new VerticalLayout();
		mainContainer.setSizeFull();

		grid = createGrid();
		mainContainer.addComponent(grid.getGridComponent());
		return mainContainer;
	}

	private FilterGrid<T> createGrid() {
		FilterGrid<T> filterGrid = new FilterGrid<>(this);
		Grid<T> gridComponent = filterGrid.getGridComponent();
		gridComponent.setWidth(100f, Sizeable.Unit.PERCENTAGE);
		// Shows seven rows before scrolling, which fits the fixed 420 px dialog height.
		gridComponent.setHeightByRows(7);
		gridComponent.setFooterVisible(false);
		gridComponent.setColumnReorderingAllowed(false);

		addColumns(filterGrid);
		// Any row click confirms that row, so there is no separate select button.
		gridComponent.addItemClickListener(event -> confirm(event.getItem()));
		// These ids must match the ids set on the columns in addColumns, otherwise the filter
		// values cannot be read back in filter.
		filterGrid.addFilters(new FilterConfiguration.Builder().columnId(NAME_COLUMN_ID).create(),
				new FilterConfiguration.Builder().columnId(MODIFIED_BY_COLUMN_ID).create());
		return filterGrid;
	}

	private void addColumns(FilterGrid<T> grid) {
		Grid<T> gridComponent = grid.getGridComponent();
		gridComponent.addColumn(Pickable::getId)
				.setCaption(Messages.message("table.column.id")).setWidth(70);
		gridComponent.addColumn(Pickable::getName)
				.setCaption(Messages.message("table.column.name")).setExpandRatio(1).setId(NAME_COLUMN_ID);
		gridComponent.addColumn(Pickable::getModifiedDate, new DatePresentationProvider())
				.setCaption(Messages.message("table.column.modificationDate")).setWidth(155);
		gridComponent.addColumn(Pickable::getModifiedBy)
				.setCaption(Messages.message("table.column.modificationBy")).setWidth(108).setId(MODIFIED_BY_COLUMN_ID);
		// Each row gets its own remove button; a click deletes the item through the manager and
		// then reloads the whole list from it.
		gridComponent.addComponentColumn(testDescriptor -> {
			Button removeButton = GridButtons.createRemoveButton();
			removeButton.setDescription(Messages.message("common.tooltips.removeElement"));
			removeButton.addClickListener(clickEvent -> {
				dataManager.removeItem(testDescriptor);
				refreshList();
			});
			return removeButton;
		}).setWidth(37);
	}

	@Override
	public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
		filter();
	}

	private void filter() {
		// Clearing first keeps predicates from stacking across successive filter changes.
		dataProvider.clearFilters();
		String name = (String) grid.getFilterValue(NAME_COLUMN_ID);
		// Filter values are read once here and captured by the predicate, so the grid is only
		// refiltered on the next filter change.
		String modifiedBy = (String) grid.getFilterValue(MODIFIED_BY_COLUMN_ID);
		dataProvider.setFilter(item -> matchesFilter(item, name, modifiedBy));
	}

	private boolean matchesFilter(T dto, String filterName, String modifiedBy) {
		return matchesName(dto.getName(), filterName) && matchesModifiedBy(dto.getModifiedBy(), modifiedBy);
	}

	private boolean matchesName(String dtoName, String filterName) {
		// A null filter matches every item; otherwise the lowercased name must start with the
		// filter text, e.g. name "Alpha" matches filter "al".
		return Objects.isNull(filterName) || dtoName.toLowerCase().startsWith(filterName);
	}

	private boolean matchesModifiedBy(String dtoModifiedBy, String filterModifiedBy) {
		// An item without a modifier matches only a null or empty filter, e.g. filter "jo" hides
		// it, while a non-null modifier with a null filter always matches.
		if (Objects.isNull(dtoModifiedBy)) {
			return StringUtils.isEmpty(filterModifiedBy);
		} else if (Objects.nonNull(filterModifiedBy)) {
			return dtoModifiedBy.toLowerCase().startsWith(filterModifiedBy);
		}
		return true;
	}

	protected void confirm(T element) {
		// The dialog is closed before the manager handles the selection.
		close();
		dataManager.selectAction(element);
	}

}
