/*
 * Shows a list of data-series definitions as a Vaadin grid, where each row has an editable name
 * field, an element combo box and edit/remove buttons. The list provider and a map of per-row
 * editor holders, keyed by definition id, are kept in step by addToDataSeries,
 * removeFromDataSeries and clearData. The grid's column generators read that map, so a definition
 * must be registered through addToDataSeries before its row renders. The add and remove buttons
 * call the presenter instead of changing the list here. Blank names get default "Series_N" names,
 * and the show button fills them in before passing the click to the show handler.
 */
package pl.dormezo.mpp.ui.simulation;

import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.Binder;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.simulation.dto.DataSetDefinitionDto;
import pl.dormezo.mpp.ui.simulation.dto.ElementNameTypeDto;

/**
 * Layout to handle list of manipulated DataSeries data.
 */
@SuppressWarnings("SameParameterValue")
final class DataSeriesLayout extends VerticalLayout {
    private static final long serialVersionUID = 8429182029301337257L;

    /**
     * The format and the pattern describe the same shape, so every generated name is later
     * recognised when the next index is computed.
     */
    private static final String DEFAULT_DATA_SERIES_NAME = "Series_%d";
    private static final Pattern DEFAULT_DATA_SERIES_PATTERN = Pattern.compile("Series_\\d+");
    /**
     * Used when no default-named series exists, so the first generated name is "Series_1".
     */
    private static final int START_INDEX = 0;
    private static final String UNDERSCORE = "_";

    private final transient SimulationPresenter presenter;
    private final transient Consumer<Component.Event> showHandle;

    private Label selectedCharType;
    private ListDataProvider<ElementNameTypeDto> availableElementsDataProvider;
    private Grid<DataSetDefinitionDto> dataSeriesGrid;
    private ListDataProvider<DataSetDefinitionDto> dataSeriesProvider;
    /**
     * Holds one holder per definition id, so the grid reuses the same bound components on each
     * render instead of building new ones.
     */
    private transient Map<UUID, EditableComponentsHolder> holderForDefinitionMap;

    DataSeriesLayout(SimulationPresenter presenter, Consumer<Component.Event> showHandle) {
        this.presenter = presenter;
        this.showHandle = showHandle;
        // This one provider backs every row's combo box, so reloading it updates all rows at once.
        this.availableElementsDataProvider = new ListDataProvider<>(this.presenter.getAllAvailableElement());
        this.holderForDefinitionMap = new LinkedHashMap<>();
        setSizeFull();
        initBody();
    }

    private void initBody() {
        addComponent(Labels.boldSectionLabel(message("simulation.dataSeries.title")));
        addComponent(initSeriesButtons());
        initDataSeriesGrid();
        addComponent(dataSeriesGrid);
        setExpandRatio(dataSeriesGrid, 1);
    }

    /**
     * Replaces the contents of the backing collection in place rather than swapping providers, so
     * combos already bound to this provider keep working; refreshAll then tells them the items
     * changed.
     */
    void reloadAvailableElements() {
        availableElementsDataProvider.getItems().clear();
        availableElementsDataProvider.getItems().addAll(presenter.getAllAvailableElement());
        availableElementsDataProvider.refreshAll();
    }

    void refreshDataSeries(DataSetDefinitionDto model) {
        dataSeriesProvider.refreshItem(model);
    }

    void refreshChartType(String name) {
        this.selectedCharType.setValue(message("simulation.dataSeries.currentChartType", name));
    }

    /**
     * The name is settled before the config joins the list, and the holder is registered under its
     * id for the column generators to find.
     */
    void addToDataSeries(DataSetDefinitionDto config) {
        config.setDataSetName(generateProperDataSetName(config.getDataSetName()));
        dataSeriesProvider.getItems().add(config);
        dataSeriesProvider.refreshAll();
        holderForDefinitionMap.put(config.getId(), new EditableComponentsHolder(config));
    }

    private String generateProperDataSetName(String dataSetName) {
        return StringUtils.isNotBlank(dataSetName)
                ? dataSetName
                : generateDataSetName();
    }

    /**
     * For example, with existing names "Series_1", "Series_3" and "Mine", the highest index is 3
     * and the result is "Series_4"; with no default-named series it is "Series_1".
     */
    String generateDataSetName() {
        int index = generateDataSeriesIndex();
        return String.format(DEFAULT_DATA_SERIES_NAME, index + 1);
    }

    /**
     * Only names matching the whole pattern count, so "Series_2a" or "MySeries_5" are ignored. A
     * digit run too long for an int makes Integer.valueOf throw NumberFormatException.
     */
    private int generateDataSeriesIndex() {
        return dataSeriesProvider.getItems()
                .stream()
                .map(DataSetDefinitionDto::getDataSetName)
                .filter(StringUtils::isNotBlank)
                .filter(name -> DEFAULT_DATA_SERIES_PATTERN.matcher(name).matches())
                .map(this::getIndexFromDefaultSeriesName)
                .map(Integer::valueOf)
                .max(Integer::compareTo)
                .orElse(START_INDEX);
    }

    /**
     * The pattern allows exactly one underscore, so element 1 is always the digit run.
     */
    private String getIndexFromDefaultSeriesName(String name) {
        return name.split(UNDERSCORE)[1];
    }

    /**
     * Removal from the list depends on the DTO's equality, while the holder is dropped by id.
     */
    void removeFromDataSeries(DataSetDefinitionDto config) {
        dataSeriesProvider.getItems().remove(config);
        dataSeriesProvider.refreshAll();
        holderForDefinitionMap.remove(config.getId());
    }

    void clearData() {
        dataSeriesProvider.getItems().clear();
        dataSeriesProvider.refreshAll();
        holderForDefinitionMap.clear();
    }


    /**
     * The chart-type label is created here, and refreshChartType later rewrites it, so this must
     * run before any refreshChartType call.
     */
    private HorizontalLayout initSeriesButtons() {
        HorizontalLayout hLayout = new HorizontalLayout();

        Button addButton = CommonButtons.createAddButton(event -> presenter.createAndAddDataSetConfiguration());
        addButton.setDescription(message("simulation.dataSeries.add.tooltip"));
        hLayout.addComponent(addButton);

        Button showButton = createShowButton();
        hLayout.addComponent(showButton);

        SimulationChartType selectedChart = presenter.getSelectedChart();
        this.selectedCharType = new Label(message("simulation.dataSeries.currentChartType", enumMessage(selectedChart)));
        hLayout.addComponent(selectedCharType);
        return hLayout;
    }

    private Button createShowButton() {
        Button showButton = Buttons.styledButton(Icon.SEARCH, message("common.show"));
        showButton.setDescription(message("simulation.dataSeries.shows.tooltip"));
        // Blank names are filled before the handler runs, so whatever it shows sees every series
        // named.
        showButton.addClickListener(event -> {
            setupDataSeriesNames();
            showHandle.accept(event);
        });

        return showButton;
    }

    /**
     * After the show button is clicked, set default names to those data series
     * rows which have no names set.
     */
    private void setupDataSeriesNames() {
        // Each generateDataSetName call rescans the current items, and the row just named counts
        // in the next scan. With an existing "Series_2" and two blank rows, they become "Series_3"
        // and "Series_4".
        List<DataSetDefinitionDto> emptyDataSeries = getEmptyDataSeries();
        for (DataSetDefinitionDto ds : emptyDataSeries) {
            ds.setDataSetName(generateDataSetName());
            // The name was set on the DTO directly, so the row is refreshed to push it into the
            // bound text field.
            dataSeriesProvider.refreshItem(ds);
        }
    }

    private List<DataSetDefinitionDto> getEmptyDataSeries() {
        return dataSeriesProvider.getItems()
                .stream()
                .filter(dto -> StringUtils.isBlank(dto.getDataSetName()))
                .collect(Collectors.toList());
    }

    private void initDataSeriesGrid() {
        this.dataSeriesProvider = new ListDataProvider<>(new ArrayList<>());
        this.dataSeriesGrid = Grids.nestedHyperonGridWithoutHeader();
        this.dataSeriesGrid.setSizeFull();
        // Rows are edited through their embedded components, so grid selection is switched off.
        this.dataSeriesGrid.setSelectionMode(Grid.SelectionMode.NONE);
        this.dataSeriesGrid.setDataProvider(dataSeriesProvider);

        // Each component column fetches the row's holder by id, so it needs the definition to be
        // registered in the map first.
        this.dataSeriesGrid.addComponentColumn(dto -> createDataSetNameField(dto))
                .setWidth(150)
                .setStyleGenerator(dto -> "editable-child");

        this.dataSeriesGrid.addComponentColumn(dto -> createComboBoxWithElements(dto))
                .setWidthUndefined()
                .setStyleGenerator(dto -> "editable-child");

        this.dataSeriesGrid.addComponentColumn(dto -> getActionButtons(dto))
                .setStyleGenerator(dto -> "v-align-center")
                .setWidth(65);
    }

    private TextField createDataSetNameField(DataSetDefinitionDto dto) {
        EditableComponentsHolder holder = holderForDefinitionMap.get(dto.getId());

        TextField dataSetField = holder.getDataSetField();
        // Copies the definition's current name into the field on every render, so names set
        // outside the field, such as by setupDataSeriesNames, appear after refreshItem.
        dataSetField.setValue(holder.getDefinition().getDataSetName());
        return dataSetField;
    }

    private ComboBox<ElementNameTypeDto> createComboBoxWithElements(DataSetDefinitionDto dto) {
        EditableComponentsHolder holder = holderForDefinitionMap.get(dto.getId());

        ComboBox<ElementNameTypeDto> elementCombo = holder.getElementCombo();
        // Shows the definition's current element in the reused combo, in the same way as the name
        // field.
        elementCombo.setValue(holder.getDefinition().getElementNameType());
        return elementCombo;
    }

    private HorizontalLayout getActionButtons(DataSetDefinitionDto dto) {
        HorizontalLayout container = Layouts.horizontalLayoutWithoutSpacing();

        Button edit = GridButtons.createEditButton();
        edit.setDescription(message("common.edit"));
        // The properties window edits the same DTO instance that the row shows.
        edit.addClickListener(event -> new DataSetPropertiesWindow(dto, presenter).open());
        container.addComponent(edit);

        Button remove = GridButtons.createRemoveButton();
        remove.setDescription(message("common.remove"));
        // The row is not removed here; the presenter receives the DTO.
        remove.addClickListener(event -> presenter.removeDataSetConfiguration(dto));
        container.addComponent(remove);

        return container;
    }

    @Data
    final class EditableComponentsHolder {
        private final ComboBox<ElementNameTypeDto> elementCombo;
        private final TextField dataSetField;
        private final DataSetDefinitionDto definition;
        private final Binder<DataSetDefinitionDto> binder;

        EditableComponentsHolder(DataSetDefinitionDto definition) {
            this.definition = definition;
            this.binder = new Binder<>();
            this.dataSetField = TextFields.createFullSizeTextField();
            this.elementCombo = new ComboBox<>();
            initComponents();
            // The bean is set after the bindings exist, so the fields load the definition's values
            // and later edits are written straight back to it.
            binder.setBean(definition);
        }

        private void initComponents() {
            dataSetField.setPlaceholder(message("simulation.dataSeries.row.name.placeholder"));
            binder.forField(dataSetField)
                    .bind(DataSetDefinitionDto::getDataSetName, DataSetDefinitionDto::setDataSetName);

            elementCombo.setWidth(100, Sizeable.Unit.PERCENTAGE);
            elementCombo.setDataProvider(availableElementsDataProvider);
            elementCombo.setEmptySelectionAllowed(false);
            elementCombo.setItemCaptionGenerator(ElementNameTypeDto::getNameWithTypePrefix);
            // The combo is bound as required and also refuses an empty selection, so a chosen
            // element cannot be cleared from the UI.
            binder.forField(elementCombo)
                    .asRequired()
                    .bind(DataSetDefinitionDto::getElementNameType, DataSetDefinitionDto::setElementNameType);
        }
    }

}
