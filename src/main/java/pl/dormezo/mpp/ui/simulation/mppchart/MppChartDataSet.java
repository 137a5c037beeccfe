/*
 * Mutable bean filled one value at a time. addValue appends to a list that starts empty and keeps
 * insertion order, and getValues returns that same list, so changes made through it alter the data
 * set.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of the chart payload: its name, colour and values.
 */
public class MppChartDataSet {

    private String name;
    private String color;
    private List<String> values = new ArrayList<>();

    public void addValue(String value) {
        values.add(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<String> getValues() {
        return values;
    }
}
