/*
 * Renders simulation results as a chart inside this vertical layout. The chart is a bar chart when
 * the presenter's selected type is COLUMN and a line chart otherwise. Each refresh discards the
 * old chart and builds a new one, so a type change in the presenter takes effect on the next draw.
 * Each DataSetResult becomes one coloured dataset whose values are thinned by a fixed step. The
 * category labels come only from the first series.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.ui.VerticalLayout;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import io.oblevik.runtime.helper.TypeConverter;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChart;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartData;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartDataSet;

class ChartLayout extends VerticalLayout {

    private static final long serialVersionUID = 8123456430219420538L;

    /**
     * Passed to each chart as its parent id, and visible to other classes in the package.
     */
    static final String MPP_CHART_PARENT = "mpp-chart-parent";
    private static final String MPP_CHART = "mppChart";
    private static final String ZERO = "0";
    private static final String NOT_AVAILABLE = "N/A";
    private static final TypeConverter typeConverter = new TypeConverter();

    private final transient SimulationPresenter presenter;
    private MppChart chart;

    ChartLayout(SimulationPresenter presenter) {
        this.presenter = presenter;

        createAndAddChart();
    }

    /**
     * The chart is rebuilt rather than reused so its type follows the presenter's current
     * selection before the given series are drawn.
     */
    void refreshChartLayout(List<DataSetResult> series) {
        removeAllComponents();
        createAndAddChart();

        chart.drawChart(createSeries(series));
    }

    void resizeChart() {
        chart.resizeChart();
    }

    /**
     * Draws on the existing chart without rebuilding it, so the chart type stays whatever it was
     * when the chart was last created.
     */
    void drawEmptyChart() {
        chart.drawChart(new MppChartData());
    }

    private void createAndAddChart() {
        chart = createChartComponent();
        addComponent(chart);
    }

    private MppChart createChartComponent() {
        if (presenter.getSelectedChart() == SimulationChartType.COLUMN) {
            return initChart("bar");
        }
        return initChart("line");
    }

    private MppChart initChart(String type) {
        MppChart mppChart = new MppChart(presenter.getObjectReaderWriter());
        mppChart.setMppId(MPP_CHART);
        mppChart.setType(type);
        mppChart.setParentId(MPP_CHART_PARENT);
        return mppChart;
    }


    /**
     * Series are numbered from 1. That number picks the colour and decides which series supplies
     * the labels, so the list order matters.
     */
    private MppChartData createSeries(List<DataSetResult> sets) {
        MppChartData data = new MppChartData();
        int index = 1;
        for (DataSetResult set : sets) {
            MppChartDataSet dataSet = createChartDataSet(index, set);
            processValuesToBeDisplayed(data, index, set, dataSet);
            index++;
            data.addDataset(dataSet);
        }
        return data;
    }

    /**
     * @param set     Data Series that is being evaluated
     * @param dataSet MppChartDataSet Representation which keeps values, which will be displayed on the chart
     */
    private void processValuesToBeDisplayed(MppChartData data, int index, DataSetResult set, MppChartDataSet dataSet) {
        // Integer division sets the thinning step. With 120 entries the step is 2, so indices 0,
        // 2, ..., 118 are kept plus the last index 119, which gives 61 points. With fewer than 100
        // entries the step is 0 or 1 and every entry is kept.
        int step = set.size() / 50;  //max show 50 points on the chart
        int setIndex = 0;
        for (Map.Entry<?, Object> entry : set.getValuesMap().entrySet()) {
            if (canDisplayValue(set, step, setIndex)) {
                addLabel(data, index, entry);
                dataSet.addValue(toNumberString(entry.getValue()));
            }
            setIndex++;
        }
    }

    /**
     * The last entry is always kept, so the chart ends on the final value even when its index is
     * not a multiple of the step.
     */
    private boolean canDisplayValue(DataSetResult set, int step, int setIndex) {
        return step <= 1 || setIndex % step == 0 || setIndex == set.size() - 1; // display last number
    }

    private MppChartDataSet createChartDataSet(int index, DataSetResult set) {
        MppChartDataSet dataSet = new MppChartDataSet();
        dataSet.setName(set.getName());
        // The presenter's colours are looked up from 0, so the first series gets colour 0.
        dataSet.setColor(presenter.getColor(index - 1));
        return dataSet;
    }

    private String toString(BigDecimal dec) {
        return dec != null ? dec.toString() : ZERO;
    }

    /**
     * ParamValue entries give their own BigDecimal and any other value goes through the shared
     * TypeConverter. When the result is null, "0" is plotted.
     */
    private String toNumberString(Object obj) {
        BigDecimal value;
        if (obj instanceof ParamValue) {
            ParamValue pv = (ParamValue) obj;
            value = pv.getBigDecimal();
        } else {
            value = typeConverter.getDecimal(obj);
        }
        return toString(value);
    }

    /**
     * Only the first series adds labels. Values of later series line up with those labels by
     * position, so their own keys are never shown.
     */
    private void addLabel(MppChartData data, int index, Map.Entry<?, Object> entry) {
        if (index == 1) {
            data.addLabel(getLabel(entry));
        }
    }

    /**
     * String and Number keys are shown as text, and Date keys are formatted with a pooled
     * "yyyy-MM-dd HH:mm" format. Any other key, including null, becomes "N/A".
     */
    private String getLabel(Map.Entry<?, Object> entry) {
        if (entry.getKey() instanceof String) {
            return String.valueOf(entry.getKey());
        } else if (entry.getKey() instanceof Number) {
            return entry.getKey().toString();
        } else if (entry.getKey() instanceof Date) {
            SimpleDateFormat simpleDateFormat = SimpleDateFormatPool.get("yyyy-MM-dd HH:mm");
            return simpleDateFormat.format(((Date) entry.getKey()));
        }
        return NOT_AVAILABLE;
    }
}
