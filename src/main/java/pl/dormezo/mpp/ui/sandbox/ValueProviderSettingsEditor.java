/*
 * Editors for the provider-specific part of a suggested-value configuration: each one is a Vaadin
 * component that init loads from a SuggestedValueConfigurationDto and that
 * updateModelValueProviderSettings writes back into that same stored model, so init must run
 * first. The enum editor keeps rows in a mutable ListDataProvider behind a grid whose text fields
 * write straight into the rows, then copies their strings out as a list. The MP editor offers two
 * dependent combo boxes, parameter then level code, and stores their codes under the "param.code"
 * and "param.level" settings keys.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.ObjectUtils;

import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.form.EnumSuggestedValuesProvider;
import pl.dormezo.mpp.mp.context.form.MpEnumSuggestedValuesProvider;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;
import pl.dormezo.mpp.ui.Messages;

/**
 * Value provider setting editor interface. Implementation contains specific editor for value provider settings. Value provider settings are part of {@link SuggestedValueConfigurationDto}.
 * Implementation of the editor should support initialization from {@link SuggestedValueConfigurationDto} model and be able to update model with entered settings.
 */
public interface ValueProviderSettingsEditor extends Component {

    /**
     * Initialize editor component with current {@link SuggestedValueConfigurationDto}.
     *
     * @param providerName current selected provider name
     * @param model        {@link SuggestedValueConfigurationDto} to initialize
     */
    void init(String providerName, SuggestedValueConfigurationDto model);

    /**
     * Update current model with settings entered in editor.
     */
    void updateModelValueProviderSettings();

    /**
     * Editor for {@link EnumSuggestedValuesProvider} provider settings. Provider settings are stored as list {@link String}.
     */
    class EnumValueProviderSettingsEditor extends CustomComponent implements ValueProviderSettingsEditor {

        private static final long serialVersionUID = -1602588277700914879L;

        /**
         * Package-visible marker naming the provider class whose settings this editor handles.
         */
        static final Class<? extends SuggestedValuesProvider> VALUE_PROVIDER_CLASS = EnumSuggestedValuesProvider.class;

        private SuggestedValueConfigurationDto model;
        /**
         * Used in init to read the stored provider settings as a collection of strings.
         */
        private final transient EnumSuggestedValuesProvider enumSuggestedValuesProvider = new EnumSuggestedValuesProvider();

        private Button addButton;
        private Grid<Entry> valueListTable;
        /**
         * Backing list that add, remove and init change in place, each followed by refreshAll so
         * the grid redraws.
         */
        private ListDataProvider<Entry> valuesForGrid;

        /**
         * Builds the full-size layout only; model stays null until init is called, so
         * updateModelValueProviderSettings needs init first.
         */
        EnumValueProviderSettingsEditor() {
            setSizeFull();
            initComponents();
        }

        private void initComponents() {
            final VerticalLayout mainLayout = new VerticalLayout();
            mainLayout.setMargin(false);
            mainLayout.setSizeFull();
            addButton = CommonButtons.createAddButton(Messages.message("common.add"),
                    (Button.ClickListener & Serializable) event -> addEmptyValueToGrid());

            valuesForGrid = new ListDataProvider<>(new ArrayList<>());

            valueListTable = buildGrid();
            valueListTable.setDataProvider(valuesForGrid);

            mainLayout.addComponent(addButton);
            mainLayout.addComponent(valueListTable);
            // Expand ratio 1 gives the grid all vertical space left below the add button.
            mainLayout.setExpandRatio(valueListTable, 1);

            this.setCompositionRoot(mainLayout);
        }

        private void addEmptyValueToGrid() {
            // Each new Entry gets its own random key, so several blank rows stay distinct and each
            // can be removed separately.
            valuesForGrid.getItems().add(new Entry(""));
            valuesForGrid.refreshAll();
        }

        private Grid<Entry> buildGrid() {
            final Grid<Entry> valuesGrid = Grids.nestedHyperonGrid();
            valuesGrid.setSelectionMode(Grid.SelectionMode.NONE);
            valuesGrid.setHeightByRows(6);
            valuesGrid.setSizeFull();

            // A fresh TextField is built for each row render; because edits are copied into the
            // Entry, typed values survive a refreshAll that rebuilds the fields.
            valuesGrid.addComponentColumn((ValueProvider<Entry, TextField> & Serializable) this::createEditorValue)
                    .setSortable(false)
                    .setCaption(Messages.message("common.column.value"));

            valuesGrid.addComponentColumn((ValueProvider<Entry, Button> & Serializable) this::createActionButton)
                    .setCaption(Messages.message("common.action"))
                    .setStyleGenerator((StyleGenerator<Entry> & Serializable) item -> "v-align-center")
                    .setSortable(false)
                    .setWidth(80);

            return valuesGrid;
        }

        private TextField createEditorValue(Entry dto) {
            final TextField field = new TrimTextField();
            // A null row value is shown as an empty field.
            field.setValue(ObjectUtils.defaultIfNull(dto.getValue(), ""));
            field.setWidth(100, Sizeable.Unit.PERCENTAGE);
            field.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable) event -> {
                // Writing directly into the Entry needs no refresh; getNewEnumValuesList later
                // reads these values.
                dto.setValue(event.getValue());
            });
            return field;
        }

        private Button createActionButton(Entry dto) {
            final Button removeButton = GridButtons.createRemoveButton();
            removeButton.addClickListener((Button.ClickListener & Serializable) event -> removeFromList(dto));
            return removeButton;
        }

        private void removeFromList(Entry val) {
            // Equality uses only the key, so with two rows both holding "A", clicking remove on
            // the second deletes just that row, not both.
            valuesForGrid.getItems().removeIf(val::equals);
            valuesForGrid.refreshAll();
        }

        @Override
        public void init(String providerName, SuggestedValueConfigurationDto model) {
            this.model = model;
            // Clearing first makes repeated init calls replace the rows instead of appending to
            // them.
            valuesForGrid.getItems().clear();
            final Collection<String> suggestedValues = enumSuggestedValuesProvider.getSuggestedValues(model.getValueProviderSettings());
            suggestedValues.forEach(val -> valuesForGrid.getItems().add(new Entry(val)));
            valuesForGrid.refreshAll();
        }

        @Override
        public void updateModelValueProviderSettings() {
            // Rows added but never typed into contribute empty strings to the saved list.
            final List<String> newValues = getNewEnumValuesList();
            model.setValueProviderSettings(newValues);
        }

        private List<String> getNewEnumValuesList() {
            // Order follows the backing list: values loaded by init first, then rows appended by
            // the add button.
            return valuesForGrid.getItems().stream().map(Entry::getValue).collect(Collectors.toList());
        }

        /**
         * Row wrapper for one enum value; equality and hash use only the random key, so identical
         * texts still count as different rows.
         */
        @Getter
        @Setter
        @ToString
        @EqualsAndHashCode(of = "key")
        private static class Entry implements Serializable {

            private static final long serialVersionUID = 1L;

            private final UUID key = UUID.randomUUID();

            private String value;

            Entry(String value) {
                this.value = value;
            }
        }
    }

    /**
     * Editor for {@link MpEnumSuggestedValuesProvider} provider settings. Provider settings are stored as map {@link String} to {@link String}.
     */
    class MpValueProviderSettingsEditor extends CustomComponent implements ValueProviderSettingsEditor {

        private static final long serialVersionUID = -6411260556206133112L;

        static final Class<? extends SuggestedValuesProvider> VALUE_PROVIDER_CLASS = MpEnumSuggestedValuesProvider.class;

        /**
         * Supplies the parameter list once, while the components are built.
         */
        private final transient SandboxTypesDefinitionPresenter presenter;

        private ComboBox<ParameterDto> parameterNameField;
        private ComboBox<String> levelCodeField;
        private SuggestedValueConfigurationDto model;
        /**
         * Cached list used both as the combo items and to find a parameter by its stored code in
         * init.
         */
        private List<ParameterDto> allParameters;

        /**
         * Building the components calls presenter.getAllParameters, so the presenter must be able
         * to answer at construction time.
         */
        MpValueProviderSettingsEditor(SandboxTypesDefinitionPresenter presenter) {
            this.presenter = presenter;
            initComponents();
        }

        private void initComponents() {

            FormLayout mainLayout = new FormLayout();
            mainLayout.setSizeFull();

            // The parameter listener refers to levelCodeField only when a value changes, which
            // happens after levelCodeField is assigned below, so this order is workable.
            initParameterNameField();
            mainLayout.addComponent(parameterNameField);

            levelCodeField = new ComboBox<>(Messages.message("parametrization.parameters.levels.code"));
            levelCodeField.setEmptySelectionAllowed(false);
            levelCodeField.setSizeFull();
            mainLayout.addComponent(levelCodeField);

            this.setCompositionRoot(mainLayout);
        }

        private void initParameterNameField() {
            parameterNameField = new ComboBox<>(Messages.message("parametrization.parameters.properties.parameterName"));

            allParameters = presenter.getAllParameters();
            // Filtering matches typed text anywhere in the parameter code, case-sensitively, as
            // String.contains does.
            parameterNameField.setItems((ComboBox.CaptionFilter & Serializable) String::contains, allParameters);
            parameterNameField.setItemCaptionGenerator((ItemCaptionGenerator<ParameterDto> & Serializable) item -> item.getCode());
            // Changing the parameter rebuilds the level choices, passing the current level so it
            // can be kept when the new parameter has it too.
            parameterNameField.addValueChangeListener((HasValue.ValueChangeListener<ParameterDto> & Serializable) event -> {
                final ParameterDto value = event.getValue();

                if (value == null) {
                    // Clearing the parameter leaves no level codes to pick.
                    levelCodeField.setItems(new ArrayList<>());
                } else {
                    populateLevelCodeField(value, levelCodeField.getValue());
                }
            });
            parameterNameField.setEmptySelectionAllowed(false);
            parameterNameField.setSizeFull();
        }

        /**
         * With input levels [L1, L2]: previous L2 keeps L2, previous X or null picks L1, and a
         * parameter with no input levels clears the selection.
         */
        private void populateLevelCodeField(ParameterDto selectedParameter, String previousSelectedLevelCode) {
            final List<String> inputLevelCodes = selectedParameter.getInputLevels().stream()
                    .map(ParameterLevelDto::getCode)
                    .collect(Collectors.toList());
            levelCodeField.setItems((ComboBox.CaptionFilter & Serializable) String::contains, inputLevelCodes);

            //Select level value
            if (previousSelectedLevelCode != null && inputLevelCodes.contains(previousSelectedLevelCode)) {
                levelCodeField.setValue(previousSelectedLevelCode);
            } else if (!inputLevelCodes.isEmpty()) {
                levelCodeField.setValue(inputLevelCodes.get(0));
            } else {
                levelCodeField.setValue(null);
            }
        }

        @Override
        public void init(String providerName, SuggestedValueConfigurationDto model) {
            this.model = model;

            final Map<String, String> valueMap = model.getValueProviderSettings();
            if (valueMap == null) {
                // Missing settings clear both selections.
                parameterNameField.setValue(null);
                levelCodeField.setValue(null);
            } else {
                final String paramCode = valueMap.get("param.code");
                // Finds the parameter whose code equals the stored "param.code"; if none matches,
                // the parameter field is left unchanged.
                allParameters.stream()
                        .filter(param -> param.getCode().equals(paramCode))
                        .findFirst()
                        .ifPresent(param -> {
                            // Setting the parameter already fires the listener with the old level;
                            // the explicit call below reselects using the stored level instead.
                            parameterNameField.setValue(param);
                            populateLevelCodeField(param, valueMap.get("param.level"));
                        });

                // The stored level is applied again whether or not a parameter was found.
                levelCodeField.setValue(valueMap.get("param.level"));
            }

        }

        @Override
        public void updateModelValueProviderSettings() {
            // A parameter must be selected here, since getValue().getCode() is called on it; the
            // level is stored as is, possibly null.
            model.setValueProviderSettingsProperty("param.code", parameterNameField.getValue().getCode());
            model.setValueProviderSettingsProperty("param.level", levelCodeField.getValue());
        }
    }

}
