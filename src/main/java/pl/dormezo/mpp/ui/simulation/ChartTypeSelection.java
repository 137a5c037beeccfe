/*
 * Popup dialog that shows every SimulationChartType as a button in a two-by-two grid. Clicking a
 * button stores that type in the presenter and closes the dialog. The presenter's current type is
 * highlighted when the dialog opens.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.SelectableButtonGridDialogBox;
import pl.dormezo.mpp.ui.layout.main.VerticalButton;

public class ChartTypeSelection extends SelectableButtonGridDialogBox<SimulationChartType> {

    private static final long serialVersionUID = 1904150194609641475L;

    private static final int COLUMNS = 2;
    private static final int ROWS = 2;

    private static final String MAIN_STYLE = "chart-selection-popup";

    private transient SimulationPresenter presenter;

    public ChartTypeSelection(SimulationPresenter presenter) {
        super();
        setCaption(Messages.message("simulation.chartTypePopup.title"));
        addStyleName(MAIN_STYLE);

        this.presenter = presenter;
        setWidth("560px");
        // The presenter is assigned before this call, because the current choice is read from it
        // to find the button to highlight.
        setSelected(presenter.getSelectedChart());
    }

    @Override
    protected int getRows() {
        return ROWS;
    }

    @Override
    protected int getColumns() {
        return COLUMNS;
    }

    @Override
    protected List<SimulationChartType> getSelectableList() {
        // One button is created per enum constant, in declaration order. Four constants exactly
        // fill the 2 by 2 grid.
        return Arrays.asList(SimulationChartType.values());
    }

    @Override
    protected Button createButton(SimulationChartType chartType) {
        Button button = new VerticalButton(Messages.enumMessage(chartType), chartType.getImage());
        button.setHeight(175, Sizeable.Unit.PIXELS);
        button.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addClickEvent(button, chartType);

        return button;
    }

    @Override
    protected void addClickEvent(Button button, SimulationChartType chartType) {
        // The presenter field is read only when the click happens, so assigning it after super()
        // still works.
        button.addClickListener(event -> {
            presenter.setSelectedChart(chartType);
            close();
        });
    }

    /**
     * Matches a button by whether its caption contains the type's localized message. Only the
     * first match gets the selected style, so a caption that contains another type's text could be
     * highlighted instead.
     */
    private void setSelected(SimulationChartType selected) {
        for (Component comp : getLayout()) {
            if (comp.getCaption().contains(Messages.enumMessage(selected))) {
                comp.addStyleName("button-selected");
                break;
            }
        }
    }
}
