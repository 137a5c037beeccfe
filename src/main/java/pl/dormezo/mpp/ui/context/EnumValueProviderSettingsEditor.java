/*
 * Settings editor for the enum suggested-value provider. init loads the current values for the
 * stored settings and profile through EnumSuggestedValuesProvider into a grid of editable text
 * rows. The add and remove buttons edit the backing list, and updateModelValueProviderSettings
 * writes the row values back, in grid order, into the model given to init. model is null until
 * init runs, so init must come first.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.form.EnumSuggestedValuesProvider;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;
import pl.dormezo.mpp.ui.Messages;

public class EnumValueProviderSettingsEditor extends CustomComponent implements ValueProviderSettingsEditor {

    private static final long serialVersionUID = -1602588277700914879L;

    static final Class<? extends SuggestedValuesProvider> VALUE_PROVIDER_CLASS = EnumSuggestedValuesProvider.class;

    private SuggestedValueConfigurationDto model;
    /**
     * Being transient, this final field is left out of the component's serialized form and is null
     * after deserialization.
     */
    private final transient EnumSuggestedValuesProvider enumSuggestedValuesProvider = new EnumSuggestedValuesProvider();
    private final String profileCode;

    //components
    private Button addButton;
    private Grid<Entry> valueListGrid;
    private ListDataProvider<Entry> valuesForGrid;

    EnumValueProviderSettingsEditor(String profileCode) {
        this.profileCode = profileCode;
        setSizeFull();
        initComponents();
    }

    private void initComponents() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        mainLayout.setSizeFull();

        addButton = CommonButtons.createAddButton(Messages.message("common.add"), event -> addEmptyValueToGrid());

        // Backed by a mutable ArrayList, so rows are added and removed through getItems, with
        // refreshAll after each change.
        valuesForGrid = new ListDataProvider<>(new ArrayList<>());
        valueListGrid = buildGrid();
        valueListGrid.setDataProvider(valuesForGrid);

        mainLayout.addComponent(addButton);
        mainLayout.addComponent(valueListGrid);
        mainLayout.setExpandRatio(valueListGrid, 1f);
        setCompositionRoot(mainLayout);
    }

    private void addEmptyValueToGrid() {
        // New rows start as an empty string, and unless edited they are written back that way.
        valuesForGrid.getItems().add(new Entry(""));
        valuesForGrid.refreshAll();
    }

    private Grid<Entry> buildGrid() {
        Grid<Entry> valuesGrid = Grids.nestedHyperonGrid();
        valuesGrid.setSelectionMode(Grid.SelectionMode.NONE);
        // Sized to show six rows.
        valuesGrid.setHeightByRows(6D);
        valuesGrid.setSizeFull();
        valuesGrid.addComponentColumn(this::createEditorValue).setSortable(false).setStyleGenerator(t -> "editable-child").setCaption(Messages.message("common.column.value"));
        valuesGrid.addComponentColumn(this::createActionButton).setCaption(Messages.message("common.action"))
            .setStyleGenerator(t -> "v-align-center")
            .setSortable(false).setWidth(80D);
        return valuesGrid;
    }

    private TextField createEditorValue(Entry dto) {
        TextField field = new TrimTextField();
        // A null value is shown as an empty field.
        field.setValue(ObjectUtils.defaultIfNull(dto.getValue(), ""));
        field.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        // Every edit is written straight into its Entry. Only programmatic changes re-render the
        // row, so a value the user is typing is not rebuilt under them.
        field.addValueChangeListener(event -> {
            dto.setValue(event.getValue());
            if (!event.isUserOriginated()) {
                valuesForGrid.refreshItem(dto);
            }
        });
        return field;
    }

    private Button createActionButton(Entry dto) {
        Button removeButton = GridButtons.createRemoveButton();
        removeButton.addClickListener(event -> removeFromList(dto));
        return removeButton;
    }

    private void removeFromList(Entry val) {
        // Matching uses Entry equality by key, so only the clicked row goes even when another row
        // holds the same text.
        valuesForGrid.getItems().removeIf(val::equals);
        valuesForGrid.refreshAll();
    }

    @Override
    public void init(String providerName, SuggestedValueConfigurationDto model) {
        this.model = model;

        // Clears the old rows first, so calling init again replaces them rather than adding to
        // them.
        valuesForGrid.getItems().clear();
        Collection<String> suggestedValues = enumSuggestedValuesProvider.getSuggestedValues(model.getValueProviderSettings(), profileCode);
        suggestedValues.forEach(val -> valuesForGrid.getItems().add(new Entry(val)));
        valuesForGrid.refreshAll();
    }

    @Override
    public void updateModelValueProviderSettings() {
        // Every row is kept in grid order, including empty and duplicate values.
        List<String> newValues = getNewEnumValuesList();
        model.setValueProviderSettings(newValues);
    }

    private List<String> getNewEnumValuesList() {
        return valuesForGrid.getItems().stream().map(Entry::getValue).collect(Collectors.toList());
    }

    // equality by key only, so an entry stays the same item while its value is edited
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode(of = "key")
    private static class Entry {
        private final UUID key = UUID.randomUUID();
        private String value;

        Entry(String value) {
            this.value = value;
        }
    }
}
