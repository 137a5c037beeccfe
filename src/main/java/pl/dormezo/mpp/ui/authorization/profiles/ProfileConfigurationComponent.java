/*
 * A form of four checkboxes bound to boolean flags of a DomainProfileDto through a binder the
 * caller supplies, so reading and writing the bean is left to the owner of that binder. The flags
 * concern adding a default tag to new parameters and functions and filtering them by it.
 * setupAccessibilityOfRelatedFieldsTo ties all four to a default tag value: they are usable only
 * while that value has non-whitespace text.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.data.BeanValidationBinder;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.FormLayout;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;

/**
 * Komponent obsługujący formularz wyboru atrybutu sterującego zachowaniem profilu możliwości.
 */
class ProfileConfigurationComponent extends FormLayout {

    private CheckBox addTagAutomaticallyToNewParameter;
    private CheckBox addTagAutomaticallyToNewFunction;
    private CheckBox useTagToFilterParameters;
    private CheckBox useTagToFilterFunction;

    /**
     * The checkboxes are bound during construction, so a later readBean on this binder fills them
     * and writeBean collects them.
     */
    ProfileConfigurationComponent(BeanValidationBinder<DomainProfileDto> binder) {
        initComponents(binder);
    }

    private void initComponents(BeanValidationBinder<DomainProfileDto> binder) {
        addTagAutomaticallyToNewParameter = new CheckBox(Messages.message("settings.profiles.properties.defaultTag.attribute.addToParameter"));
        addTagAutomaticallyToNewFunction = new CheckBox(Messages.message("settings.profiles.properties.defaultTag.attribute.addToFunction"));
        useTagToFilterParameters = new CheckBox(Messages.message("settings.profiles.properties.defaultTag.attribute.filterParameters"));
        useTagToFilterFunction = new CheckBox(Messages.message("settings.profiles.properties.defaultTag.attribute.filterFunctions"));

        // Each checkbox is added to the layout right after it is bound, so the form shows them in
        // binding order.
        binder.bind(addTagAutomaticallyToNewParameter, DomainProfileDto::isAddTagAutomaticallyToNewParameters,
                (dto, value) -> dto.setAddTagAutomaticallyToNewParameters(value));
        addComponent(addTagAutomaticallyToNewParameter);
        binder.bind(addTagAutomaticallyToNewFunction, DomainProfileDto::isAddTagAutomaticallyToNewFunctions,
                (dto, value) -> dto.setAddTagAutomaticallyToNewFunctions(value));
        addComponent(addTagAutomaticallyToNewFunction);
        binder.bind(useTagToFilterParameters, DomainProfileDto::isUseTagToFilterParameters,
                (dto, value) -> dto.setUseTagToFilterParameters(value));
        addComponent(useTagToFilterParameters);
        binder.bind(useTagToFilterFunction, DomainProfileDto::isUseTagToFilterFunctions,
                (dto, value) -> dto.setUseTagToFilterFunctions(value));
        addComponent(useTagToFilterFunction);
    }

    void setupAccessibilityOfRelatedFieldsTo(String defaultTag) {
        // isNotBlank treats null, "" and whitespace alike: a tag of "  " disables all four boxes,
        // while "MAIN" enables them.
        boolean isDefaultTagNotBlank = StringUtils.isNotBlank(defaultTag);
        addTagAutomaticallyToNewParameter.setEnabled(isDefaultTagNotBlank);
        addTagAutomaticallyToNewFunction.setEnabled(isDefaultTagNotBlank);
        useTagToFilterParameters.setEnabled(isDefaultTagNotBlank);
        useTagToFilterFunction.setEnabled(isDefaultTagNotBlank);
        // Values are cleared only when disabling; enabling keeps the current values. Unchecking
        // here means a later write through the binder stores false for all four flags while no tag
        // is set.
        if (!isDefaultTagNotBlank) {
            addTagAutomaticallyToNewParameter.setValue(false);
            addTagAutomaticallyToNewFunction.setValue(false);
            useTagToFilterParameters.setValue(false);
            useTagToFilterFunction.setValue(false);
        }
    }

}
