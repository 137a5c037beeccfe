/*
 * Lists tags in a filterable grid with name, description, a yes/no access-control column and a
 * details button. A row click or the button opens the tag through the presenter. Each `refresh`
 * takes a fresh list provider from the presenter, sorted by name. Header filters combine
 * case-insensitive substring matches on name and description with an optional access-control
 * choice, and all conditions must hold.
 */
package pl.dormezo.mpp.ui.tag;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;

class TagListGrid extends FilterGrid<TagDto> implements FilterComponentGroup.FilterGroupListener {

	private final transient TagListPresenter presenter;

	private static final long serialVersionUID = -7884698389956079716L;
	private static final String PROPERTY_DETAILS_BUTTON = "details button";

	/**
	 * Replaced on every `refresh`; `filter` always acts on the current one.
	 */
	private ListDataProvider<TagDto> dataProvider;


	TagListGrid(TagListPresenter presenter) {
		this.presenter = presenter;
		getGridComponent().setSizeFull();
		initGrid();
	}

	private void initGrid() {
		addColumns();
		// This first `refresh` runs before `addFilters`, which is why `refresh` skips filtering
		// when there is no previous provider.
		refresh();

		Grid<TagDto> gridComponent = getGridComponent();
		gridComponent.setSelectionMode(Grid.SelectionMode.SINGLE);
		gridComponent.addItemClickListener(event ->
				presenter.showTagDetails(event.getItem()));
		addFilters(
				new FilterConfiguration.Builder()
						.columnId("name")
						.create(),
				new FilterConfiguration.Builder()
						.columnId("description")
						.create(),
				new ComboBoxFilterConfiguration.Builder<AccessControlDto>()
						.values(getComboBoxData())
						.captionGenerator(item -> item.description)
						.columnId("accessControl")
						.create()
		);
	}

	private void addColumns() {
		Grid<TagDto> gridComponent = getGridComponent();
		gridComponent.addColumn(category -> category.getName())
				.setCaption(getCaption("common.column.name"))
				.setId("name");
		gridComponent.addColumn(category -> category.getDescription())
				.setCaption(getCaption("common.column.description"))
				.setId("description");
		gridComponent.addColumn(category -> category.isAccessControl(), new BooleanToYesNoStringValueProvider())
				.setCaption(getCaption("parametrization.tags.tagAccessControl"))
				.setId("accessControl");
		gridComponent.addComponentColumn(category -> {
			Button show = GridButtons.createShowButton();
			show.setDescription(Messages.message("parametrization.tags.tooltips.details"));
			show.addClickListener(event -> presenter.showTagDetails(category));
			// The details button is enabled only when the user has some parameter read right.
			show.setEnabled(UserRoleChecker.hasAnyParamReadRight());
			return show;
		})
		.setWidth(60D)
		.setStyleGenerator(category -> "v-align-center")
		.setSortable(false)
		.setId(PROPERTY_DETAILS_BUTTON);
	}

	private String getCaption(String messageCode) {
		return Messages.message(messageCode).toUpperCase();
	}

	/**
	 * Each call installs a new provider from the presenter, sorted by name ascending. After the
	 * first call, the header filters are applied to it as well.
	 */
	public void refresh() {
		ListDataProvider<TagDto> previous = dataProvider;
		dataProvider = presenter.getTagDataProvider();
		dataProvider.setSortOrder(category -> category.getName(), SortDirection.ASCENDING);
		if (previous != null) {
			// Re-applies the current header filters to the new provider before the grid receives
			// it, so filters survive a reload.
			filter();
		}
		getGridComponent().setDataProvider(dataProvider);
	}

	private List<AccessControlDto> getComboBoxData() {
		return Arrays.asList(new AccessControlDto(true, Messages.message("common.capital.yes")),
				new AccessControlDto(false, Messages.message("common.capital.no")));
	}

	@Override
	public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
		filter();
	}

	private void filter() {
		// Clears first so predicates from earlier calls don't stack. The filter values are read
		// inside the predicate, so each evaluation uses the current header inputs.
		dataProvider.clearFilters();
		dataProvider.setFilter(category -> {
			String nameFilter = normalizeValue((String)getFilterValue("name"));
			String descriptionFilter = normalizeValue((String)getFilterValue("description"));
			AccessControlDto accessControlFilter = (AccessControlDto)getFilterValue("accessControl");

			// Null values become empty strings, and every string contains "", so an empty filter
			// matches all. For example, filter "Ab" becomes "ab" and matches the name "LabTag".
			return
					normalizeValue(category.getName()).contains(nameFilter) &&
							normalizeValue(category.getDescription()).contains(descriptionFilter) &&
							accessControlMatches(accessControlFilter, category.isAccessControl());
		});
	}

	private String normalizeValue(String value) {
		return value == null ? "" : value.toLowerCase();
	}

	private boolean accessControlMatches(AccessControlDto accessControlFilter, boolean dtoAccessControl) {
		// No combo choice (null) matches any tag; otherwise the flag must equal the chosen value.
		return accessControlFilter == null || dtoAccessControl == accessControlFilter.value;
	}

	/**
	 * Lombok generates the constructor for both final fields; the outer class reads the fields
	 * directly.
	 */
	@Data
	private static final class AccessControlDto {
		private final boolean value;
		private final String description;
	}
}
