/*
 * Filterable grid built on a new HyperonGrid. Its setup appends the header row that
 * AbstractFilterGrid fills with filter components and adds the filter style names to that row and
 * to the grid.
 */
package pl.dormezo.mpp.ui.component.grid.filter;

import pl.dormezo.hyperon.ui.component.HyperonGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

/**
 * Tabela z filtrami.
 *
 */
public class FilterGrid<T> extends AbstractFilterGrid<T, HyperonGrid<T>> {
    private static final long serialVersionUID = -4405031910315961608L;


    /**
     * A null listener works only for a subclass that implements FilterGroupListener; otherwise the
     * base constructor throws.
     */
    public FilterGrid() {
        this(null);
    }

    public FilterGrid(FilterComponentGroup.FilterGroupListener filterListener) {
        super(new HyperonGrid<>(), filterListener);
    }

    @Override
    protected void setupGridComponent(HyperonGrid<T> gridComponent) {
        gridComponent.appendHeaderRow().setStyleName("filter-row");
        gridComponent.addStyleName("filter-grid");
    }

}
