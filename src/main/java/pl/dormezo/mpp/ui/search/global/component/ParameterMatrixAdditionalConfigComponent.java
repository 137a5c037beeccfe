/*
 * Offers the extra search options for the parameter matrix: a text field for a parameter code and
 * a radio group for the search mode, which defaults to CURRENT_VIEW. The constructor builds both
 * controls once. After that they are read into, filled from, or reset through a map keyed by
 * AdditionalConfigKey. A Binder over a small holder class is attached to the text field and is
 * used by the validate and refresh methods.
 */
package pl.dormezo.mpp.ui.search.global.component;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.Binder;
import com.vaadin.ui.Layout;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.EnumMap;
import java.util.Map;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration.AdditionalConfigKey;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;

class ParameterMatrixAdditionalConfigComponent extends AdditionalConfigComponent {
    
    /**
     * The binder is created as a field initializer, before the constructor body runs, so it
     * already exists when createParameterCodeTextField binds to it.
     */
    private Binder<CodeTextFieldHolder> binder = new Binder<>();
    
    private TextField parameterCodeTextField;
    private RadioButtonGroup<ParameterMatrixSearchMode> searchModeOptionGroup;

    ParameterMatrixAdditionalConfigComponent() {
        setSizeFull();
        setCompositionRoot(createParameterMatrixCellValueExtraConfiguration());
    }

    private Layout createParameterMatrixCellValueExtraConfiguration() {
        VerticalLayout layout = Layouts.fullSizeVerticalLayout();
        layout.setMargin(false);

        parameterCodeTextField = createParameterCodeTextField();
        layout.addComponent(parameterCodeTextField);
        
        searchModeOptionGroup = createSearchModeRadioButtonGroup();
        layout.addComponent(searchModeOptionGroup);
        
        return layout;
    }

    private TextField createParameterCodeTextField() {
        TextField textField = new TextField();
        textField.setPlaceholder(message("global.search.element.additional.config.parameter.matrix.parameter.code"));
        textField.setDescription(message("global.search.element.additional.config.parameter.matrix.parameter.code.description"));
        // The binding is made only if the component reports itself visible while it is being
        // constructed. Otherwise the binder has no field to validate.
        if (isVisible()) {
            binder.forField(textField)
                    .bind(CodeTextFieldHolder::getParameterCodeTextField, CodeTextFieldHolder::setParameterCodeTextField);
        }
        return textField;
    }

    private RadioButtonGroup<ParameterMatrixSearchMode> createSearchModeRadioButtonGroup() {
        RadioButtonGroup<ParameterMatrixSearchMode> optionGroup = new RadioButtonGroup<>(message("global.search.element.additional.config.parameter.matrix.search.mode"));
        optionGroup.setItems(ParameterMatrixSearchMode.values());
        // CURRENT_VIEW is the starting choice, and resetComponents restores the same value.
        optionGroup.setSelectedItem(ParameterMatrixSearchMode.CURRENT_VIEW);
        // Captions come from message keys ending in the lower-cased mode; for example, a mode
        // whose toString is CURRENT_VIEW uses the key ending in search.mode.current_view.
        optionGroup.setItemCaptionGenerator(mode -> message("global.search.element.additional.config.parameter.matrix.search.mode." + mode.toString().toLowerCase()));
        return optionGroup;
    }

    @Override
    void resetComponents() {
        parameterCodeTextField.clear();
        searchModeOptionGroup.setValue(ParameterMatrixSearchMode.CURRENT_VIEW);
    }

    @Override
    Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues() {
        // Both keys are always put, even when the text field is empty, and the EnumMap keeps them
        // in enum order.
        Map<AdditionalConfigKey, Object> configValues = new EnumMap<>(AdditionalConfigKey.class);
        configValues.put(AdditionalConfigKey.PARAMETER_CODE, parameterCodeTextField.getValue());
        configValues.put(AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE, searchModeOptionGroup.getValue());
        return configValues;
    }

    @Override
    void setAdditionalConfigValues(Map<CategoryConfiguration.AdditionalConfigKey, Object> configKeyToConfigMapping) {
        // Only keys present in the map are applied, and a missing key leaves that control
        // unchanged. The values are cast, so a value of the wrong type throws ClassCastException.
        if (configKeyToConfigMapping.containsKey(AdditionalConfigKey.PARAMETER_CODE)) {
            parameterCodeTextField.setValue((String)configKeyToConfigMapping.get(AdditionalConfigKey.PARAMETER_CODE));
        }
        if (configKeyToConfigMapping.containsKey(AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE)) {
            searchModeOptionGroup.setValue((ParameterMatrixSearchMode) configKeyToConfigMapping.get(AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE));
        }
    }

    @Override
    boolean validateCellValueTextField() {
        // A hidden component counts as valid without running the binder.
        return !isVisible() || binder.validate().isOk();
    }

    @Override
    void refreshCellValueTextField() {
        // When validation reports errors, the error marker is removed from the text field.
        if (binder.validate().hasErrors()) {
            parameterCodeTextField.setComponentError(null);
        }
    }

    /**
     * Bean type for the binder, holding the parameter code as a string.
     */
    private static class CodeTextFieldHolder {
        private String parameterCodeTextField;

        public String getParameterCodeTextField() {
            return parameterCodeTextField;
        }

        public void setParameterCodeTextField(String parameterCodeTextField) {
            this.parameterCodeTextField = parameterCodeTextField;
        }
    }
}
