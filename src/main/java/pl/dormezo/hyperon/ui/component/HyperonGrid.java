/*
 * A Vaadin Grid that, on construction, adds the "hyperon-grid" style name and sets a fixed row
 * height. It also exposes style-name constants that other code can apply to editable or centred
 * cells and to new, modified or deleted rows.
 */
package pl.dormezo.hyperon.ui.component;

import com.vaadin.ui.Grid;

public class HyperonGrid<T> extends Grid<T> {

    private static final long serialVersionUID = -2070319316497233375L;

    /**
     * Passed to Grid.setRowHeight, which takes pixels.
     */
    private static final int HYPERON_GRID_ROW_HEIGHT = 32;

    private static final String HYPERON_GRID_STYLE = "hyperon-grid";

    public static final String EDITABLE_COMPONENT_STYLE = "editable-child";

    public static final String CENTER_STYLE = "v-align-center";

    /**
     * Maps each row state to the CSS class name it uses; getStyle returns that name.
     */
    public enum StateStyle {
        NEW("new-element"), MODIFIED("modified-element"), DELETED("deleted-element");

        private final String style;

        public String getStyle() {
            return style;
        }

        StateStyle(String style) {
            this.style = style;
        }
    }

    public HyperonGrid() {
        initHyperonGrid();
    }

    private void initHyperonGrid() {
        addStyleName(HYPERON_GRID_STYLE);
        setRowHeight(HYPERON_GRID_ROW_HEIGHT);
    }

}
