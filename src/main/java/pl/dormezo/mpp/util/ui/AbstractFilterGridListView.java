package pl.dormezo.mpp.util.ui;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

/**
 * Abstract class for filterable grids.
 */
public abstract class AbstractFilterGridListView<T> extends AbstractListView
    implements FilterComponentGroup.FilterGroupListener {

  /** Filterable grid. */
  protected FilterGrid<T> grid;

  /**
   * Creating filterable grid. Filter group listener is argument.
   *
   * @param filterGroupListener filter group listener
   * @return filterable grid
   */
  protected FilterGrid<T> createStandardFilterGrid(FilterComponentGroup.FilterGroupListener filterGroupListener) {
    // Single selection and full size apply to every grid made here.
    FilterGrid<T> g = Grids.nestedHyperonFilterGrid(filterGroupListener);
    Grid<T> gridComponent = g.getGridComponent();
    gridComponent.setSizeFull();
    gridComponent.setSelectionMode(Grid.SelectionMode.SINGLE);
    // The subclass's createDataProvider runs at this point, so whatever it reads must already be
    // set up.
    gridComponent.setDataProvider(createDataProvider());

    return g;
  }

  /**
   * Creating filterable grid with an additional action column (PROPERTY_X).
   *
   * @param filterGroupListener filter group listener
   * @return filterable grid
   */
  protected FilterGrid<T> createFilterGridWithAction(FilterComponentGroup.FilterGroupListener filterGroupListener) {
    final FilterGrid<T> g = createStandardFilterGrid(filterGroupListener);
    // This adds a column after the standard ones, with id PROPERTY_X. Subclasses can refer to that
    // id. It cannot be sorted, and its width comes from the subclass.
    g.getGridComponent()
        .addComponentColumn(this::generateActionCell)
        .setWidth(getActionCellWidth())
        .setSortable(false)
        .setId(PROPERTY_X);
    return g;
  }

  protected abstract double getActionCellWidth();

  /**
   * This is called for each row to build its action cell.
   */
  protected abstract Component generateActionCell(T x);

  protected abstract ListDataProvider<T> createDataProvider();
}
