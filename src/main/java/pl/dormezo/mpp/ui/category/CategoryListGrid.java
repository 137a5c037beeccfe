/*
 * Lists all tags in a filterable grid with name, description, a yes/no access-control column and a
 * per-row details button; clicking a row or its button asks the presenter to show that tag.
 * refresh fetches a new ListDataProvider from the presenter, sorts it by name and reapplies the
 * current column filters. The filter callbacks rebuild one in-memory predicate that combines all
 * three column filters.
 */
package pl.dormezo.mpp.ui.category;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.util.Arrays;
import java.util.List;

import lombok.Data;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.ComboBoxFilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringValueProvider;

class CategoryListGrid extends FilterGrid<TagDto> implements ListingFilterable {

    private static final long serialVersionUID = -7884698389956079716L;
    private static final String PROPERTY_DETAILS_BUTTON = "details button";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_DESCRIPTION = "description";
    private static final String PROPERTY_ACCESS_CONTROL = "accessControl";
    private final transient CategoryListPresenter presenter;
    /**
     * Replaced on every refresh; filter() always works on the current instance.
     */
    private ListDataProvider<TagDto> dataProvider;

    CategoryListGrid(final CategoryListPresenter presenter) {
        this.presenter = presenter;
        setSizeFull();
        initGrid();
    }

    private void initGrid() {
        addColumns();
        // Runs before addFilters; on this first call previous is null, so filter() is skipped
        // while no filters exist.
        refresh();
        setSelectionMode(Grid.SelectionMode.SINGLE);
        addItemClickListener(event -> presenter.showCategoryDetails(event.getItem()));
        // The access-control filter offers AccessControlDto items and displays their description
        // text.
        addFilters(new FilterConfiguration.Builder().columnId(PROPERTY_NAME).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_DESCRIPTION).create(),
                new ComboBoxFilterConfiguration.Builder<AccessControlDto>().values(getComboBoxData())
                        .captionGenerator(item -> item.description)
                        .columnId(PROPERTY_ACCESS_CONTROL).create());
    }

    private void addColumns() {
        addColumn(TagDto::getName).setCaption(getCaption("common.column.name")).setId(PROPERTY_NAME);
        addColumn(TagDto::getDescription).setCaption(getCaption("common.column.description")).setId(PROPERTY_DESCRIPTION);
        addColumn(TagDto::isAccessControl, new BooleanToYesNoStringValueProvider()).setCaption(getCaption("parametrization.tags.tagAccessControl"))
                .setId(PROPERTY_ACCESS_CONTROL);
        addComponentColumn(dto -> {
            final Button show = GridButtons.createShowButton();
            show.setDescription(Messages.message("parametrization.tags.tooltips.details"));
            show.addClickListener(event -> presenter.showCategoryDetails(dto));
            // Checked when the cell component is created, not on click.
            show.setEnabled(UserRoleChecker.hasAnyParamReadRight());
            return show;
        }).setWidth(60d).setStyleGenerator(dto -> "v-align-center").setId(PROPERTY_DETAILS_BUTTON);
    }

    private String getCaption(final String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    public void refresh() {
        final ListDataProvider<TagDto> previous = dataProvider;
        // The filter is applied to the new provider before it is set on the grid, so filtered
        // views do not flash unfiltered data after a refresh.
        dataProvider = presenter.getCategoryDataProvider();
        dataProvider.setSortOrder(TagDto::getName, SortDirection.ASCENDING);
        if (previous != null) {
            filter();
        }
        setDataProvider(dataProvider);
    }

    private List<AccessControlDto> getComboBoxData() {
        return Arrays.asList(
                new AccessControlDto(true, Messages.message("common.capital.yes")),
                new AccessControlDto(false, Messages.message("common.capital.no"))
        );
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        filter();
    }

    private void filter() {
        // clearFilters first, so each call replaces the predicate instead of stacking another one.
        dataProvider.clearFilters();
        dataProvider.setFilter(dto -> {
            // Filter values are read inside the predicate, so every item is tested against the
            // filter state at evaluation time.
            final String nameFilter = normalizeValue((String) getFilterValue(PROPERTY_NAME));
            final String descriptionFilter = normalizeValue((String) getFilterValue(PROPERTY_DESCRIPTION));
            AccessControlDto accessControlFilter = (AccessControlDto) getFilterValue(PROPERTY_ACCESS_CONTROL);
            // Case-insensitive substring match; an empty filter becomes "", which every value
            // contains, e.g. filter "Mot" matches name "Motor" as "mot" in "motor".
            return normalizeValue(dto.getName()).contains(nameFilter)
                    && normalizeValue(dto.getDescription()).contains(descriptionFilter)
                    && accessControlMatches(accessControlFilter, dto.isAccessControl());
        });
    }

    private String normalizeValue(String value) {
        // Null becomes "", so a null name or description matches only an empty filter.
        return value == null ? "" : value.toLowerCase();
    }

    private boolean accessControlMatches(AccessControlDto accessControlFilter, boolean dtoAccessControl) {
        // No combo selection (null) lets every row pass; otherwise the boolean must match exactly.
        return accessControlFilter == null || dtoAccessControl == accessControlFilter.value;
    }

    @Data
    private final class AccessControlDto {
        private final boolean value;
        private final String description;
    }
}
