package pl.dormezo.mpp.ui.component.grid.filter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * A grid filter whose backend property differs from its column is still read and updated by the column's id.
 */
class FilterGridTest {

    @Test
    void filterWithOwnPropertyIsFoundByColumnId() {
        FilterGrid<String> grid = new FilterGrid<>(event -> { });
        grid.getGridComponent().addColumn(String::toString).setId("name");
        grid.addFilter(new FilterConfiguration.Builder().columnId("name").filterProperty("code").create());

        grid.updateFilter("name", "abc");

        assertThat(grid.<String>getFilterValue("name")).isEqualTo("abc");
    }
}
