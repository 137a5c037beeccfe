/*
 * Shows a parameter-check section: a button that asks the presenter to find the required
 * parameters, a status label, and a grid where the user types a value for each parameter. Rows are
 * added one at a time through addParameterToCheck and removed all together by clearData. Both work
 * on the single list behind parametersDataProvider and then refresh the grid. Each row's text
 * field is bound to its own ParameterFormProperty, so the entered values are kept in those objects
 * rather than in this layout. The status label is updated separately through
 * parametersCheckStatusChanged.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationStatus;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.test.UIHelper;

final class CheckParametersLayout extends VerticalLayout {

    /**
     * Used only by discoverRequiredParameters to record a failed check.
     */
    private static final Logger log = LoggerFactory.getLogger(CheckParametersLayout.class);
    private static final long serialVersionUID = 5281856716614852642L;

    private final transient SimulationPresenter presenter;
    /**
     * Assigned by initParametersButtons during construction, so parametersCheckStatusChanged works
     * on any fully built instance.
     */
    private Label parameterStatusLabel;

    private ListDataProvider<ParameterFormProperty> parametersDataProvider;
    private Grid<ParameterFormProperty> parametersGrid;

    CheckParametersLayout(SimulationPresenter presenter) {
        this.presenter = presenter;
        // The provider's backing list is mutated directly by addParameterToCheck and clearData.
        this.parametersDataProvider = new ListDataProvider<>(new ArrayList<>());
        setSizeFull();
        initBody();
    }

    void addParameterToCheck(ParameterFormProperty parameterFormProperty) {
        // Changes to the backing collection are invisible to the grid until refreshAll is called.
        parametersDataProvider.getItems().add(parameterFormProperty);
        parametersDataProvider.refreshAll();
    }

    void clearData() {
        parametersDataProvider.getItems().clear();
        parametersDataProvider.refreshAll();
    }

    /**
     * The label stays empty while the status is OK; any other status shows the warning.
     */
    void parametersCheckStatusChanged(EvaluationStatus parametersCheckStatus) {
        parameterStatusLabel.setValue(calculateParameterCheckStatus(parametersCheckStatus));
    }

    /**
     * OK clears the label. Any other status shows the missing-parameters description, which needs
     * the label's HTML content mode.
     */
    private String calculateParameterCheckStatus(EvaluationStatus parametersCheckStatus) {
        return parametersCheckStatus == EvaluationStatus.OK ? "" : UIHelper.createDescription(Messages.message("simulation" +
                ".validation.parametersMissing"));
    }

    private void initBody() {
        addComponent(Labels.boldSectionLabel(Messages.message("simulation.dataSeries.parameters")));
        addComponent(initParametersButtons());
        initParametersGrid();
        addComponent(parametersGrid);
        // The grid takes all height left after the heading and the button row.
        setExpandRatio(parametersGrid, 1f);
    }

    private HorizontalLayout initParametersButtons() {
        HorizontalLayout hLayout = new HorizontalLayout();
        Button checkButton = Buttons.styledButton(Icon.ELLIPSIS, Messages.message("common.check"));
        checkButton.setDescription(Messages.message("simulation.check.tooltip"));
        checkButton.addClickListener(event -> discoverRequiredParameters());
        hLayout.addComponent(checkButton);

        // HTML mode lets the markup from UIHelper.createDescription render instead of showing as
        // plain text.
        parameterStatusLabel = new Label("", ContentMode.HTML);
        hLayout.addComponent(parameterStatusLabel);
        // Ratio 1 makes the label take all row width left beside the check button.
        hLayout.setExpandRatio(parameterStatusLabel, 1);

        return hLayout;
    }

    private void initParametersGrid() {
        parametersGrid = Grids.nestedHyperonGridWithoutHeader();
        parametersGrid.setSizeFull();
        // Rows cannot be selected; only the value fields in them react to the user.
        parametersGrid.setSelectionMode(Grid.SelectionMode.NONE);
        parametersGrid.setDataProvider(parametersDataProvider);
        parametersGrid.setHeaderVisible(false);

        // The first column holds the readable name chosen by getPropertyName.
        parametersGrid.addColumn(formProperty ->
                getPropertyName(formProperty));
        // Builds a new TextField for each row, and each field carries its own Binder.
        parametersGrid.addComponentColumn(formProperty ->
                createParameterValueField(formProperty))
                .setStyleGenerator(formProperty -> "editable-child");
    }

    /**
     * Each row gets its own Binder bound with setBean, so typing in the field writes straight into
     * that row's ParameterFormProperty.
     */
    private TextField createParameterValueField(ParameterFormProperty dto) {
        TextField field = new TextField();
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Binder<ParameterFormProperty> binder = new Binder<>();
        binder.bind((HasValue) field, ParameterFormProperty::getValue, ParameterFormProperty::setValue);
        // With setBean there is no separate save step: each change passes through
        // ParameterFormProperty::setValue at once.
        binder.setBean(dto);
        return field;
    }

    private String getPropertyName(ParameterFormProperty formProperty) {
        String name = formProperty.getProperty().getDescription();
        // When the description is null or empty, the technical property name is shown instead.
        if (StringUtils.isEmpty(name)) {
            name = formProperty.getProperty().getName();
        }
        return name;
    }

    /**
     * Runs when the check button is clicked. Any exception from the presenter is caught here,
     * logged and shown as an error notification, so it never leaves the click listener.
     */
    private void discoverRequiredParameters() {
        try {
            presenter.checkRequiredParameters();
        } catch (Exception e) {
            // The log message is empty and the stack trace holds the details; the notification
            // shows the localized exception message.
            log.error("", e);
            Notification.show(Messages.message("simulation.error.title"),
                    Messages.message("simulation.error.runningError", e.getLocalizedMessage()),
                    Notification.Type.ERROR_MESSAGE);
        }
    }
}
