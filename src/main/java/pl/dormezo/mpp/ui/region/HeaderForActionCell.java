/*
 * Utility that centres the header cell of a grid's action column, the column with id "x"; the grid
 * must have such a column.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.ui.Grid;
import com.vaadin.ui.components.grid.HeaderCell;
import com.vaadin.ui.components.grid.HeaderRow;

final class HeaderForActionCell {

    private HeaderForActionCell() {
        throw new UnsupportedOperationException();
    }

    static void center(Grid grid) {
        HeaderRow defaultRow = grid.getDefaultHeaderRow();
        HeaderCell headerCell = defaultRow.getCell("x");
        headerCell.setStyleName("v-align-center");
    }
}
