/*
 * Shows a dialog for editing one data set definition: its name, the element it targets and a list
 * of parameters whose values it overrides. The constructor loads the model into the form, and each
 * grid row gets its own combo box, text field and binder. Every field change recomputes whether
 * the accept button is enabled, from the main binder and all row binders together. On accept, the
 * form is copied back into the model and the same model instance is handed to the presenter.
 */
package pl.dormezo.mpp.ui.simulation;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.Binder;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Value;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.simulation.dto.DataSetDefinitionDto;
import pl.dormezo.mpp.ui.simulation.dto.ElementNameTypeDto;

public class DataSetPropertiesWindow extends ConfirmDialogBox {
    private static final long serialVersionUID = -4427552963368945345L;

    private ComboBox<ElementNameTypeDto> elementsComboBox;
    /**
     * Its item list is changed in place by add, remove and initialize, so each change needs
     * refreshAll before the grid shows it.
     */
    private ListDataProvider<ParameterFormProperty> overwrittenParametersDataProvider;
    private transient SimulationPresenter presenter;
    private transient DataSetDefinitionDto model;
    private Binder<DataSetDefinitionDto> binderForModel;
    /**
     * Keyed by row id, with one holder per row in the data provider. The grid columns look up
     * their components here, so an entry must exist before its row is rendered and is removed
     * together with the row.
     */
    private transient Map<UUID, EditableComponentsHolder> holderForParameterMap;

    /**
     * initialize uses binderForModel, elementsComboBox and overwrittenParametersDataProvider,
     * which are created in initBodyComponent, so that method must already have run when this
     * constructor body starts.
     */
    DataSetPropertiesWindow(final DataSetDefinitionDto model, final SimulationPresenter presenter) {
        this.presenter = presenter;
        holderForParameterMap = new HashMap<>();
        initialize(model);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();

        // Fixed pixel size; the parameter grid below has a fixed 180 pixel height inside it.
        setWidth(520, Unit.PIXELS);
        setHeight(480, Unit.PIXELS);
        setCaption(message("simulation.dataSeriesPopup.title"));
    }

    @Override
    protected Component initBodyComponent() {
        GridLayout container = initGridLayout();
        binderForModel = new Binder<>();

        int row = 0;
        container.addComponent(new Label(message("simulation.dataSeriesPopup.seriesName")), 0, row);
        TextField dataSetNameField = createDataSetNameField();
        container.addComponent(dataSetNameField, 1, row);

        row++;
        container.addComponent(new Label(message("simulation.dataSeriesPopup.element")), 0, row);
        elementsComboBox = createElementsComboBox();
        container.addComponent(elementsComboBox, 1, row);

        Grid<ParameterFormProperty> overwrittenParametersGrid = createOverwrittenParametersGrid();
        VerticalLayout vContainer = createBodyContainer();
        vContainer.addComponent(overwrittenParametersGrid);
        vContainer.setExpandRatio(overwrittenParametersGrid, 1.0f);

        // Rows 0 and 1 hold the name and element fields, and the parameter section spans both
        // columns of row 3, the only row given an expand ratio.
        container.addComponent(vContainer, 0, 3, 1, 3);

        return container;
    }

    private VerticalLayout createBodyContainer() {
        VerticalLayout vContainer = new VerticalLayout();
        vContainer.setSizeFull();
        vContainer.setMargin(false);
        vContainer.addComponent(new Label(message("simulation.dataSeriesPopup.overwrittenParameters")));
        vContainer.addComponent(createAddButton());
        return vContainer;
    }

    private Grid<ParameterFormProperty> createOverwrittenParametersGrid() {
        overwrittenParametersDataProvider = new ListDataProvider<>(new ArrayList<>());

        Grid<ParameterFormProperty> grid = Grids.nestedHyperonGrid();
        grid.setDataProvider(overwrittenParametersDataProvider);
        grid.setHeight(180, Unit.PIXELS);

        addGridColumns(grid);

        return grid;
    }

    private ComboBox<ElementNameTypeDto> createElementsComboBox() {
        ComboBox<ElementNameTypeDto> comboBox = new ComboBox<>();
        comboBox.setWidth(100, Unit.PERCENTAGE);
        comboBox.setEmptySelectionAllowed(false);
        comboBox.setItemCaptionGenerator(ElementNameTypeDto::getNameWithTypePrefix);
        comboBox.addValueChangeListener(val -> refreshAcceptButton());
        // Required binding, so binderForModel.isValid is false while no element is chosen and
        // accept stays disabled.
        binderForModel.forField(comboBox).asRequired().bind(DataSetDefinitionDto::getElementNameType, DataSetDefinitionDto::setElementNameType);
        return comboBox;
    }


    private TextField createDataSetNameField() {
        TextField field = new TextField();
        field.setWidth(100, Unit.PERCENTAGE);
        field.addValueChangeListener(val -> refreshAcceptButton());
        binderForModel.forField(field).asRequired().bind(DataSetDefinitionDto::getDataSetName, DataSetDefinitionDto::setDataSetName);
        return field;
    }

    private void addGridColumns(final Grid<ParameterFormProperty> grid) {
        // The cell does not build its component here; it reuses the combo and field kept in the
        // row's holder, so their values and binder survive grid refreshes.
        grid.addComponentColumn(dto ->
                holderForParameterMap.get(dto.getId()).getParameterPropertyCombo())
                .setCaption(message("simulation.dataSeriesPopup.grid.parameter"));

        grid.addComponentColumn(dto ->
                holderForParameterMap.get(dto.getId()).getValueField())
                .setWidth(150)
                .setCaption(message("simulation.dataSeriesPopup.grid.value"));
        grid.addComponentColumn(this::createActionButtons)
                .setStyleGenerator(dto -> "v-align-center")
                .setWidth(40);
    }

    private Button createActionButtons(ParameterFormProperty dto) {
        Button removeButton = GridButtons.createRemoveButton();
        removeButton.addClickListener(event -> removeAndRefresh(dto));
        return removeButton;
    }


    private String getNameOrEmpty(ParameterFormProperty item) {
        return item.getProperty() == null ? "" : item.getProperty().getName();
    }

    /**
     * Removing a row also drops its holder, so its binder no longer counts in areAllRowsValid;
     * removing the only invalid row therefore re-enables accept.
     */
    private void removeAndRefresh(ParameterFormProperty dto) {
        overwrittenParametersDataProvider.getItems().remove(dto);
        overwrittenParametersDataProvider.refreshAll();
        holderForParameterMap.remove(dto.getId());
        refreshAcceptButton();
    }

    private GridLayout initGridLayout() {
        // Two columns at a 1:3 width ratio, with four rows.
        GridLayout layout = new GridLayout(2, 4);
        layout.setColumnExpandRatio(1, 0.75f);
        layout.setColumnExpandRatio(0, 0.25f);
        layout.setRowExpandRatio(3, 1.0f);
        layout.setSizeFull();
        layout.setSpacing(true);
        return layout;
    }

    private Button createAddButton() {
        return CommonButtons.createAddButton(Messages.message("common.add"), event ->
                addParameterFromProperty());
    }

    /**
     * The holder is registered before the item is added, so it exists when the grid renders the
     * new row. Accept is disabled outright instead of through refreshAcceptButton; a later edit in
     * any field recomputes it.
     */
    private void addParameterFromProperty() {
        ParameterFormProperty paramProperty = new ParameterFormProperty();
        holderForParameterMap.put(paramProperty.getId(), new EditableComponentsHolder(paramProperty));
        overwrittenParametersDataProvider.getItems().add(paramProperty);
        overwrittenParametersDataProvider.refreshAll();
        buttonAccept.setEnabled(false);
    }

    private void initialize(final DataSetDefinitionDto model) {
        this.model = model;
        // readBean only copies values into the fields without binding the bean, so edits reach the
        // model only through writeBeanIfValid in updateModel.
        binderForModel.readBean(model);
        ListDataProvider<ElementNameTypeDto> elementDataProvider = initElementFieldContainer();
        elementsComboBox.setDataProvider(elementDataProvider);

        for (Map.Entry<String, Object> e : model.getOverwrittenParameters().entrySet()) {
            ParameterFormProperty pfp = new ParameterFormProperty();
            // String.valueOf turns every stored value into text; a null value becomes the text
            // "null".
            pfp.setValue(String.valueOf(e.getValue()));
            pfp.setProperty(presenter.getParameter(e.getKey()));
            overwrittenParametersDataProvider.getItems().add(pfp);
            holderForParameterMap.put(pfp.getId(), new EditableComponentsHolder(pfp));
        }

        // A single refresh after the loop, by which time every row already has its holder in the
        // map.
        overwrittenParametersDataProvider.refreshAll();
        refreshAcceptButton();
    }

    private void refreshAcceptButton() {
        // With no parameter rows, allMatch on the empty stream is true, so only the name and
        // element fields decide.
        buttonAccept.setEnabled(binderForModel.isValid() && areAllRowsValid());
    }

    private ListDataProvider<ElementNameTypeDto> initElementFieldContainer() {
        return new ListDataProvider<>(presenter.getAllAvailableElement());
    }

    private void updateModel() {
        // Writes nothing if the name or element is missing; the parameter map below is rebuilt
        // either way.
        binderForModel.writeBeanIfValid(model);
        // Rebuilt from the rows rather than merged. Rows with no chosen parameter are skipped. If
        // two rows pick the same name, the later row's value replaces the earlier one, so rows
        // "a"=1 and "a"=2 leave only a=2.
        model.getOverwrittenParameters().clear();
        for (ParameterFormProperty pfp : overwrittenParametersDataProvider.getItems()) {
            if (pfp != null && pfp.getProperty() != null) {
                model.getOverwrittenParameters().put(getNameOrEmpty(pfp), pfp.getValue());
            }
        }
    }

    private boolean areAllRowsValid() {
        return holderForParameterMap.values().stream().allMatch(EditableComponentsHolder::isBinderValid);
    }

    @Override
    public void accept() {
        // The model is updated before the presenter is notified, because the presenter receives
        // this same instance.
        updateModel();
        close();
        presenter.refreshDataSetConfigurations(model);
    }

    /**
     * Lombok generates the getters used by the grid columns. As a non-static inner class it uses
     * the outer presenter and refreshAcceptButton.
     */
    @Value
    final class EditableComponentsHolder {
        private final ComboBox<FormProperty> parameterPropertyCombo;
        private final TextField valueField;
        private final ParameterFormProperty property;
        private final Binder<ParameterFormProperty> binder;

        EditableComponentsHolder(final ParameterFormProperty property) {
            this.property = property;
            binder = new Binder<>();
            valueField = new TextField();
            parameterPropertyCombo = new ComboBox<>();

            // Bindings are created before setBean, so setting the bean fills both fields from the
            // property. Because the bean is bound with setBean, each valid edit is written
            // straight into the ParameterFormProperty, which is what updateModel reads.
            initComponents();
            binder.setBean(property);
        }

        private void initComponents() {
            parameterPropertyCombo.setWidth(100, Unit.PERCENTAGE);
            // Each row loads its own copy of the choices from the presenter.
            parameterPropertyCombo.setItems(presenter.getFormPropertiesFromParameters());
            parameterPropertyCombo.setItemCaptionGenerator(FormProperty::getName);
            parameterPropertyCombo.addValueChangeListener(val -> refreshAcceptButton());
            binder.forField(parameterPropertyCombo).asRequired().bind(ParameterFormProperty::getProperty, ParameterFormProperty::setProperty);

            valueField.addValueChangeListener(val -> refreshAcceptButton());
            binder.forField(valueField).asRequired().bind(ParameterFormProperty::getValue, ParameterFormProperty::setValue);
        }

        boolean isBinderValid() {
            return binder.isValid();
        }
    }
}
