/*
 * Creates HyperonGrid instances, either bare or wrapped in FilterGrid, with an optional hidden
 * header or multi-row selection. Both multi-select variants share setupMultiSelect, which needs
 * the concrete HyperonGrid, so the filter variant reaches it through getGridComponent.
 */
package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.Grid;

import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

public final class Grids {

    private Grids() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates grid in defined by us style.
     *
     * @return grid
     */
    public static <T> Grid<T> nestedHyperonGrid() {
        return new HyperonGrid<>();
    }

    public static <T> Grid<T> nestedHyperonGridWithoutHeader() {
        final Grid<T> grid = nestedHyperonGrid();
        // Hides the header row and adds a style marking the grid as headerless.
        grid.addStyleName("no-header-grid");
        grid.setHeaderVisible(false);
        return grid;
    }

    public static <T> Grid<T> nestedHyperonMultiSelectGrid() {
        final HyperonGrid<T> grid = new HyperonGrid<>();
        // Kept as HyperonGrid rather than Grid because setupMultiSelect accepts only that type.
        setupMultiSelect(grid);

        return grid;
    }

    public static <T> FilterGrid<T> nestedHyperonFilterMultiSelectGrid(final FilterComponentGroup.FilterGroupListener filterGroupListener) {
        final FilterGrid<T> grid = nestedHyperonFilterGrid(filterGroupListener);
        // Multi-select is applied to the grid held inside the FilterGrid, not to the FilterGrid
        // wrapper.
        setupMultiSelect(grid.getGridComponent());

        return grid;
    }

    public static <T> FilterGrid<T> nestedHyperonFilterGrid(final FilterComponentGroup.FilterGroupListener filterGroupListener) {
        return new FilterGrid<>(filterGroupListener);
    }

    private static <T> void setupMultiSelect(final HyperonGrid<T> grid) {
        // MULTI mode lets several rows be selected at once; multiselect-list is added alongside
        // existing styles.
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.addStyleName("multiselect-list");
    }
}
