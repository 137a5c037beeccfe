/*
 * Lists the chart types a simulation can be drawn as, each paired with the theme image shown for
 * it.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.server.ThemeResource;

public enum SimulationChartType {

    LINE(new ThemeResource("img/simulation_charts/liniowy.png")), COLUMN(new ThemeResource("img/simulation_charts/kolumnowy.png"));

    private ThemeResource image;

    SimulationChartType(ThemeResource image) {
        this.image = image;
    }

    public ThemeResource getImage() {
        return image;
    }

}
