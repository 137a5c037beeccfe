/*
 * Filterable tree grid built on a new Vaadin TreeGrid. Its setup appends the header row that
 * AbstractFilterGrid fills with filters, adds the style names hyperon-grid and filter-grid, and
 * fixes the row height.
 */
package pl.dormezo.mpp.ui.component.grid.filter;

import com.vaadin.ui.TreeGrid;

import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

/**
 * Drzewo z filtrami.
 */
public class FilterTreeGrid<T> extends AbstractFilterGrid<T, TreeGrid<T>> {
    private static final long serialVersionUID = 3120252652207402574L;

    /**
     * As with FilterGrid, null is accepted only when a subclass implements FilterGroupListener.
     */
    public FilterTreeGrid() {
        this(null);
    }

    public FilterTreeGrid(FilterComponentGroup.FilterGroupListener filterListener) {
        super(new TreeGrid<T>(), filterListener);
    }

    @Override
    protected void setupGridComponent(TreeGrid<T> gridComponent) {
        gridComponent.appendHeaderRow().setStyleName("filter-row");
        gridComponent.addStyleNames("hyperon-grid", "filter-grid");
        // Vaadin row heights are in pixels, so every row is 32 pixels high.
        gridComponent.setRowHeight(32);
    }
}
