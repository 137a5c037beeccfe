/*
 * Holds one chart's x-axis labels and its data sets in two lists that only grow; the getters hand
 * out the lists themselves.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MppChartData {

    private List<String> labels = new ArrayList<>();
    private List<MppChartDataSet> datasets = new ArrayList<>();

    public void addLabel(String label) {
        labels.add(label);
    }

    public void addDataset(MppChartDataSet dataset) {
        datasets.add(dataset);
    }

    /**
     * Only labels are checked, so data that has data sets but no labels still counts as empty.
     */
    public boolean isEmpty() {
        return labels.isEmpty();
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<MppChartDataSet> getDatasets() {
        return datasets;
    }
}
