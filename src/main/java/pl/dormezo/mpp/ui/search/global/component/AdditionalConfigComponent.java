package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.CustomComponent;

import java.util.Map;

import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;

/**
 * Base for the extra inputs shown under one element checkbox. The group keeps at most one per
 * element and shows it only while that element is checked. When the element is unchecked, the
 * inputs are reset to defaults.
 */
abstract class AdditionalConfigComponent extends CustomComponent {

    /**
     * reset components to default constants
     */
    abstract void resetComponents();

    /**
     * get additional config values
     *
     * @return mapping with additional configuration values
     */
    abstract Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues();

    /**
     * set additional config values
     *
     * @param additionalConfigValues mapping with additional configuration values
     */
    abstract void setAdditionalConfigValues(Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValues);

    /**
     * validate specified element
     *
     * @return true if user input is valid, false otherwise
     */
    abstract boolean validateCellValueTextField();

    /**
     * refresh specified element - refresh input values
     */
    abstract void refreshCellValueTextField();
}
