/*
 * Supplies chart colours from the semicolon-separated mpp.chart.colors property, which the
 * constructor splits into an array once. Indices past the end of the array wrap around by the
 * modulo of its length.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MppChartColorFactory {

    private String colors;
    private String[] colorsTab;

    @Autowired
    public MppChartColorFactory(@Value("${mpp.chart.colors}") String colors) {
        this.colors = colors;
        initColorsTab();
    }

    public String getColor(int index) {
        int i = getIndex(index);
        return colorsTab[i];
    }

    /**
     * With three colours, index 2 is returned as is and index 4 becomes 4 % 3 = 1.
     */
    private int getIndex(int index) {
        if (index >= colorsTab.length) {
            return index % (colorsTab.length);
        }
        return index;
    }

    private void initColorsTab() {
        colorsTab = colors.split(";");
    }
}
