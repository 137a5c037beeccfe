/*
 * Dialog that edits how suggested values are supplied for one context attribute. The constructor
 * loads the editors, the attribute's configuration and the available provider types through the
 * presenter, then preselects the stored provider. Changing the combo box swaps the settings editor
 * in the grid's bottom row and the description shown under the combo. Accept lets the active
 * editor write its settings into the model, stores the chosen provider name and hands the model to
 * the presenter.
 */
package pl.dormezo.mpp.ui.context;

import com.google.common.collect.ImmutableMap;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.context.form.SuggestedValuesProvider;
import pl.dormezo.mpp.ui.Messages;

public class ContextAttributePropertiesWindow extends ConfirmDialogBox {

    private static final Logger log = LoggerFactory.getLogger(ContextAttributePropertiesWindow.class);

    private static final long serialVersionUID = 2182913110815787872L;

    /**
     * Keys are provider bean names that the presenter reports for each editor's provider class.
     */
    private transient Map<String, ValueProviderSettingsEditor> providerNamesToEditors;
    private transient ContextTypesDefinitionPresenter presenter;

    private SuggestedValueConfigurationDto model;
    private ValueProviderSettingsEditor settingsEditor;

    private ComboBox<String> valueProviderType;
    private Label valueProviderTypeDescription;
    private GridLayout container;

    /**
     * Combo captions keyed by provider name; a name not in this map gets a null caption.
     */
    private static final Map<String, String> VALUE_PROVIDER_TYPES_LABEL = ImmutableMap.of(
        "enumSuggestedValuesProvider",
        Messages.message("suggestedValuesProvider.enumSuggestedValuesProvider.label"),
        "mpEnumSuggestedValuesProvider",
        Messages.message("suggestedValuesProvider.mpEnumSuggestedValuesProvider.label")
    );

    /**
     * Descriptions keyed by provider name; a missing entry falls back to the "choose value
     * provider" message.
     */
    private static final Map<String, String> VALUE_PROVIDER_TYPES_DESCRIPTION = ImmutableMap.of(
        "enumSuggestedValuesProvider",
        Messages.message("suggestedValuesProvider.enumSuggestedValuesProvider.description"),
        "mpEnumSuggestedValuesProvider",
        Messages.message("suggestedValuesProvider.mpEnumSuggestedValuesProvider.description")
    );

    /**
     * initialize uses the combo box and grid, so the body component must already be built when
     * this constructor body runs.
     */
    ContextAttributePropertiesWindow(Integer attributeId, ContextTypesDefinitionPresenter presenter) {
        this.presenter = presenter;
        initialize(attributeId);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("context.model.attributeSettings"));
    }

    @Override
    protected Component initBodyComponent() {
        // Row 0 holds the label and the combo box, row 1 holds the description in column 1, and
        // row 2 is kept for the settings editor spanning both columns.
        int row = 0;

        container = createGridLayoutContainer();

        container.addComponent(new Label(Messages.message("context.model.attributeSettings.valueProviderType")), 0, row);
        valueProviderType = createValueProviderTypeComboBox();
        container.addComponent(valueProviderType, 1, row);
        row++;

        valueProviderTypeDescription = new Label("", ContentMode.HTML);
        container.addComponent(valueProviderTypeDescription, 1, row, 1, row);

        return container;
    }

    private GridLayout createGridLayoutContainer() {
        // Two columns split a quarter and three quarters of the width; row 2 expands so the editor
        // gets the remaining height.
        GridLayout container = new GridLayout(2, 3);
        container.setColumnExpandRatio(1, 0.75f);
        container.setColumnExpandRatio(0, 0.25f);
        container.setRowExpandRatio(2, 1);
        container.setSizeFull();
        container.setSpacing(true);
        return container;
    }

    private ComboBox<String> createValueProviderTypeComboBox() {
        ComboBox<String> comboBox = new ComboBox<>();
        comboBox.setWidth("100%");
        // Clearing the selection is allowed and is handled as "no provider" by the change
        // listener.
        comboBox.setEmptySelectionAllowed(true);
        comboBox.addValueChangeListener(this::handleValueProviderTypeChange);
        return comboBox;
    }

    /**
     * A blank value removes the editor and restores the default description.
     */
    private void handleValueProviderTypeChange(HasValue.ValueChangeEvent<String> event) {
        String name = event.getValue();

        if (StringUtils.isBlank(name)) {
            setValueProviderSettingsEditorAndDescription(null, null);
        } else {
            changeValueProviderSettingsEditor(name);
        }
    }

    /**
     * Exactly two editors are registered. If the presenter's map has no entry for an editor's
     * provider class, that editor is stored under a null key.
     */
    private void initValueEditors() {
        providerNamesToEditors = new HashMap<>();
        Map<Class<? extends SuggestedValuesProvider>, String> providerClassesToBeanNames = presenter.getProviderClassesToBeanNamesMap();

        EnumValueProviderSettingsEditor enumEditor = new EnumValueProviderSettingsEditor(presenter.getCurrentProfileCode());
        providerNamesToEditors.put(providerClassesToBeanNames.get(EnumValueProviderSettingsEditor.VALUE_PROVIDER_CLASS), enumEditor);

        MpValueProviderSettingsEditor mpEditor = new MpValueProviderSettingsEditor(presenter);
        providerNamesToEditors.put(providerClassesToBeanNames.get(MpValueProviderSettingsEditor.VALUE_PROVIDER_CLASS), mpEditor);
    }

    /**
     * Editors must exist before the stored name is checked. A name with no matching editor throws
     * IllegalStateException, so construction fails. Setting the combo value fires the change
     * listener, which installs the editor; with no stored name only the default description is
     * shown.
     */
    private void initialize(Integer attributeId) {
        log.info("Starting editing context attribute with id: {}", attributeId);
        initValueEditors();
        model = presenter.getAttributeSuggestedValuesConfiguration(attributeId);

        fillValueProviderTypeFieldContainer(presenter.getAvailableValueProviderTypes());

        String valueProviderName = model.getValueProviderName();
        if (StringUtils.isNotEmpty(valueProviderName) && !providerNamesToEditors.containsKey(valueProviderName)) {
            String msg = String.format("Unrecognized value provider name: %s", valueProviderName);
            log.error(msg);
            throw new IllegalStateException(msg);
        }

        if (StringUtils.isEmpty(valueProviderName)) {
            setValueProviderSettingsEditorAndDescription(null, null);
        } else {
            valueProviderType.setValue(valueProviderName);
        }
    }

    @Override
    public void accept() {

        if (settingsEditor != null) {
            settingsEditor.updateModelValueProviderSettings();
        }

        model.setValueProviderName(valueProviderType.getValue());

        presenter.configureAttributeSuggestedValues(model);
        close();
    }

    /**
     * The text is HTML-escaped because the label renders HTML and only the surrounding span and
     * italics should act as markup.
     */
    private void changeSelectedValueProviderTypeDescription(String text) {
        valueProviderTypeDescription.setValue("<span style=\"font-size:11px;\"><i>"
                + StringEscapeUtils.escapeHtml4(text) + "</i></span>");
    }

    /**
     * Each switch calls init on the selected editor with the provider name and the shared model,
     * so the editor is filled from that model again.
     */
    private void changeValueProviderSettingsEditor(String providerName) {
        settingsEditor = providerNamesToEditors.get(providerName);
        settingsEditor.init(providerName, model);
        setValueProviderSettingsEditorAndDescription(
                VALUE_PROVIDER_TYPES_DESCRIPTION.get(providerName),
                settingsEditor
        );
    }

    /**
     * The grid cell at column 0, row 2 is emptied first, so at most one editor is shown. The new
     * editor then spans both columns of that row.
     */
    private void setValueProviderSettingsEditorAndDescription(String desc, ValueProviderSettingsEditor editor) {
        changeSelectedValueProviderTypeDescription(StringUtils.isEmpty(desc) ? Messages.message("context.model.attributeSettings.chooseValueProvider") : desc);
        container.removeComponent(0, 2);
        if (editor != null) {
            container.addComponent(editor, 0, 2, 1, 2);
        }
    }

    /**
     * Typed filter text is matched against each item's caption with a case-sensitive contains
     * check.
     */
    private void fillValueProviderTypeFieldContainer(List<String> names) {
        valueProviderType.setItems(String::contains, names);
        valueProviderType.setItemCaptionGenerator(VALUE_PROVIDER_TYPES_LABEL::get);
    }
}
