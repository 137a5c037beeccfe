/*
 * Builds the simulation panel as a vertical split: the chart takes the top 70%, and the data
 * series, parameter check and horizontal axis panes sit side by side below it. Panel buttons for
 * chart type, save and open sit above. One SimulationPresenter is shared by every sub-layout and
 * dialog, and it drives the view through package-private callbacks that forward to the matching
 * pane. A calculation reads the selected x-axis parameter and counts its samples, asking for
 * confirmation above a threshold. It then has the axis pane compute the result sets and passes
 * them to the chart. The panes exist only after the constructor has run initComponents, so every
 * callback depends on that.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalSplitPanel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.simulation.dto.DataSetDefinitionDto;

class SimulationView extends AbstractPanelView {

    private static final Logger log = LoggerFactory.getLogger(SimulationView.class);
    private static final long serialVersionUID = 8743974105977477012L;
    /**
     * A count strictly above the limit triggers the confirmation dialog; for example 1000 samples
     * draw at once and 1001 ask first.
     */
    private static final int MAX_SET_SIZE_WITHOUT_WARNING = 1000;
    /**
     * Applies instead of the general limit when the presenter reports the x parameter type as
     * "date": 150 date samples draw at once, 151 ask first.
     */
    private static final int MAX_SET_SIZE_FOR_DATES = 150;

    /**
     * Transient, so it is skipped when the view is serialized; the same instance is passed to
     * every pane, picker and dialog created here.
     */
    private final transient SimulationPresenter presenter;
    private ChartLayout chartLayout;
    private CheckParametersLayout checkParametersLayout;
    private HorizontalAxisLayout horizontalAxisLayout;
    private DataSeriesLayout dataSeriesLayout;
    /**
     * Kept as a field so prepareAndDisplayChart can enable it after the first chart is drawn.
     */
    private Button changeChartTypeButton;

    SimulationView(SimulationPresenter presenter) {
        super(Messages.message("simulation.visualisationTitle"));
        this.presenter = presenter;
        // Buttons, then title, then body; initBody creates the chart and settings panes that all
        // later callbacks and calculations use.
        initComponents();
    }

    protected void initComponents() {
        initPanelButtons();
        initTitle();
        initBody();
    }

    private void initTitle() {
        setTitle(Messages.message("simulation.newSimulation"));
    }

    protected void initBody() {
        VerticalSplitPanel bodyLayout = new VerticalSplitPanel();

        chartLayout = new ChartLayout(presenter);
        chartLayout.setSizeFull();
        bodyLayout.addComponent(chartLayout);
        bodyLayout.getFirstComponent().setId("mpp-chart-parent");
        bodyLayout.setSizeFull();
        // The settings area gets the remaining 30% of the height.
        bodyLayout.setSplitPosition(70.0f, Sizeable.Unit.PERCENTAGE);
        // The chart is resized on every divider move.
        bodyLayout.addSplitPositionChangeListener(event -> chartLayout.resizeChart());

        HorizontalLayout layout = initSettingsLayout();
        bodyLayout.addComponent(layout);
        addComponent(bodyLayout);
    }

    private HorizontalLayout initSettingsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setMargin(new MarginInfo(true, false, true, false));
        layout.setSizeFull();

        // Any event raised by the data series pane through this listener reruns the whole
        // calculation.
        dataSeriesLayout = new DataSeriesLayout(presenter, event -> calculateAndDisplaySimulation());
        layout.addComponent(dataSeriesLayout);
        // Expand ratios 0.35, 0.35 and 0.30 split the width of the settings row between the three
        // panes.
        layout.setExpandRatio(dataSeriesLayout, 0.35f);

        checkParametersLayout = new CheckParametersLayout(presenter);
        layout.addComponent(checkParametersLayout);
        layout.setExpandRatio(checkParametersLayout, 0.35f);

        horizontalAxisLayout = new HorizontalAxisLayout(presenter);
        layout.addComponent(horizontalAxisLayout);
        layout.setExpandRatio(horizontalAxisLayout, 0.30f);

        return layout;
    }

    private void initPanelButtons() {
        changeChartTypeButton = createChangeChartTypeButton();
        addButton(changeChartTypeButton);

        Button saveButton = createSaveButton();
        addButton(saveButton);

        Button openButton = createOpenButton();
        addButton(openButton);

        buildButtons();
    }


    private Button createChangeChartTypeButton() {
        Button chartTypeButton = Buttons.panelButton(Messages.message("simulation.chartType"), Icon.SETTINGS);
        chartTypeButton.setDescription(Messages.message("simulation.tooltips.chartType"));
        chartTypeButton.addClickListener(event -> new ChartTypeSelection(presenter).open());
        // Starts disabled and is only enabled in prepareAndDisplayChart; nothing in this class
        // disables it again.
        chartTypeButton.setEnabled(false);
        return chartTypeButton;
    }

    private Button createOpenButton() {
        Button openButton = Buttons.panelButton(Messages.message("common.open"), Icon.OPEN);
        openButton.setDescription(Messages.message("simulation.tooltips.open"));
        openButton.addClickListener(event -> new SimulationPicker(presenter).open());
        return openButton;
    }

    private Button createSaveButton() {
        Button saveButton = Buttons.panelButton(Messages.message("common.save"), Icon.SAVE);
        saveButton.setDescription(Messages.message("simulation.tooltips.save"));
        saveButton.addClickListener(event -> this.save());
        return saveButton;
    }

    void resetView() {
        dataSeriesLayout.reloadAvailableElements();
    }

    /**
     * The sample count decides whether the chart is computed straight away or only after the user
     * confirms. Any exception thrown before that point is logged and shown as an error
     * notification, and the chart is left unchanged.
     */
    void calculateAndDisplaySimulation() {
        try {
            String xPropertyName = horizontalAxisLayout.getSelectedParameter().getName();
            int howManySamples = horizontalAxisLayout.countHowManySamples(xPropertyName);

            if (toManySamples(howManySamples)) {
                confirmProcessingToManySamples(xPropertyName, howManySamples);
            } else {
                prepareAndDisplayChart(xPropertyName);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(
                    Messages.message("simulation.error.title"),
                    Messages.message("simulation.calculationError", e.getLocalizedMessage()),
                    Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Declining draws an empty chart; confirming computes the chart the same way as the no-warning
     * path.
     */
    private void confirmProcessingToManySamples(String xPropertyName, int howMany) {
        ConfirmDialogBox.openConfirm(
                Messages.message("simulation.samples.warning.title"),
                Messages.message("simulation.samples.warning", howMany),
                result -> {
                    if (!result) {
                        chartLayout.drawEmptyChart();
                        return;
                    }
                    prepareAndDisplayChart(xPropertyName);
                });
    }

    /**
     * The limit depends on the type the presenter returns for the selected parameter; only the
     * exact string "date" selects the stricter limit.
     */
    private boolean toManySamples(int howMany) {
        if ("date".equals(presenter.getParamType(horizontalAxisLayout.getSelectedParameter().getName()))) {
            return howMany > MAX_SET_SIZE_FOR_DATES;
        } else {
            return howMany > MAX_SET_SIZE_WITHOUT_WARNING;
        }
    }

    /**
     * These presenter callbacks only forward to the pane that owns the data.
     */
    void dataSetConfigurationAdded(DataSetDefinitionDto config) {
        dataSeriesLayout.addToDataSeries(config);
    }

    void refreshDataSetConfiguration(DataSetDefinitionDto model) {
        dataSeriesLayout.refreshDataSeries(model);
    }

    void dataSetConfigurationRemoved(DataSetDefinitionDto config) {
        dataSeriesLayout.removeFromDataSeries(config);
    }

    /**
     * A new parameter is offered both for checking and as a choice for the horizontal axis.
     */
    void parameterAdded(ParameterFormProperty parameterFormProperty) {
        checkParametersLayout.addParameterToCheck(parameterFormProperty);
        horizontalAxisLayout.addProperty(parameterFormProperty);
    }

    void parametersCheckStatusChanged(EvaluationStatus parametersCheckStatus) {
        checkParametersLayout.parametersCheckStatusChanged(parametersCheckStatus);
    }

    void refreshChartType(final String name) {
        dataSeriesLayout.refreshChartType(name);
    }

    void refreshTitle(final String name) {
        getTitleLabel().setValue(name);
    }

    /**
     * Series names are filled in before any check, even when the save is then rejected. Checks run
     * in order (function name, required parameters, x-axis samples), and the first one that fails
     * shows a warning and stops the save.
     */
    public void save() {
        presenter.fillNameForSeriesIfAreEmpty();
        if (presenter.isElementNameTypeNull()) {
            Notification.show(
                    getMissingFieldsMessage(),
                    Messages.message("simulation.validation.functionName"),
                    Notification.Type.WARNING_MESSAGE);
        } else if (!presenter.isAllRequiredParametersFilled()) {
            Notification.show(
                    getMissingFieldsMessage(),
                    Messages.message("simulation.validation.parameters"),
                    Notification.Type.WARNING_MESSAGE);
        } else if (!horizontalAxisLayout.isAllRequiredSamplesFilled()) {
            Notification.show(
                    getMissingFieldsMessage(),
                    Messages.message("simulation.validation.xAxisParameters"),
                    Notification.Type.WARNING_MESSAGE);
        } else {
            // The dialog receives the current title and a sample definition built from the axis
            // pane at the moment of the click.
            SaveSimulationDialog saveSimulationDialog = new SaveSimulationDialog(
                    getTitle(),
                    presenter,
                    horizontalAxisLayout.createSampleDefinition());
            saveSimulationDialog.open();
        }
    }

    private String getMissingFieldsMessage() {
        return Messages.message("simulation.validation.fillMissingFields");
    }

    /**
     * Clears the three settings panes only; the chart and the chart type button keep their state.
     */
    void clearData() {
        dataSeriesLayout.clearData();
        checkParametersLayout.clearData();
        horizontalAxisLayout.clearData();
    }

    void reloadSamples(SimulationDto simulation, FormProperty selected) {
        horizontalAxisLayout.reloadSamples(simulation, selected);
    }

    private void prepareAndDisplayChart(String xPropertyName) {
        // The axis pane computes the result sets for the chosen x parameter, and the chart is
        // rebuilt from them.
        List<DataSetResult> sets = horizontalAxisLayout.calculateSimulation(xPropertyName);
        chartLayout.refreshChartLayout(sets);
        changeChartTypeButton.setEnabled(true);
    }

    String generateDataSetName() {
        return dataSeriesLayout.generateDataSetName();
    }
}
