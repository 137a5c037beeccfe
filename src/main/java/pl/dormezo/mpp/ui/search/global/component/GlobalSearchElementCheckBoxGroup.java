package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;

/**
 * group of checkboxes of GlobalSearchElement
 */
@Slf4j
class GlobalSearchElementCheckBoxGroup extends CustomComponent {

    /**
     * EnumMap iterates in enum declaration order. getCheckedElements follows that order, not the
     * on-screen order from getSearchElements.
     */
    private Map<GlobalSearchElement, CheckBox> elementToCheckBoxMapping = new EnumMap<>(GlobalSearchElement.class);
    /**
     * Has entries only for elements that own an extra-config component. Every access below is
     * guarded by containsKey.
     */
    private Map<GlobalSearchElement, AdditionalConfigComponent> elementToAdditionalConfigComponentMapping = new EnumMap<>(GlobalSearchElement.class);

    /**
     * The category checkbox is passed in so element listeners can check or uncheck it.
     */
    GlobalSearchElementCheckBoxGroup(CheckBox categoryCheckBox, GlobalSearchCategory category) {
        VerticalLayout layout = createGroupLayout();

        // each element check box
        for (GlobalSearchElement searchElement : category.getSearchElements()) {
            createSearchElementComponent(layout, categoryCheckBox, searchElement);
        }
        setCompositionRoot(layout);
    }

    private VerticalLayout createGroupLayout() {
        VerticalLayout layout = Layouts.verticalLayoutWithoutMargin();
        layout.setStyleName("global-search-element-checkbox-group");
        return layout;
    }

    private void createSearchElementComponent(VerticalLayout layout, CheckBox categoryCheckBox, GlobalSearchElement searchElement) {
        CheckBox elementCheckBox = createElementCheckBox(searchElement);
        elementCheckBox.addValueChangeListener(event -> changeElementValue(categoryCheckBox, elementCheckBox));
        layout.addComponent(elementCheckBox);

        elementToCheckBoxMapping.put(searchElement, elementCheckBox);
        createAdditionalConfigForElement(layout, searchElement);
    }

    /**
     * The element is recovered from the checkbox data set in createElementCheckBox. Its extra
     * inputs follow the checkbox visibility.
     */
    private void changeElementValue(CheckBox categoryCheckBox, CheckBox elementCheckBox) {
        GlobalSearchElement element = (GlobalSearchElement) elementCheckBox.getData();
        log.debug("changing {} checkbox to {}", element, elementCheckBox.getValue());
        setAdditionalConfigVisibility(element, elementCheckBox.getValue());

        // The flag must be set before setValue, because setValue fires the category listener
        // immediately. Without the flag, that listener would check all sibling elements.
        // Unchecking the last checked element unchecks the category. The category listener then
        // resets all elements' extra inputs.
        if (isElementCheckedWithoutCheckedCategory(elementCheckBox.getValue(), categoryCheckBox.getValue())) {
            categoryCheckBox.setData(true);//with setData(true) -> category listener doesn't check all elements and clears the flag
            categoryCheckBox.setValue(true);
        } else if (areAllElementsCheckedOff()) {
            categoryCheckBox.setValue(false);
        }
    }

    private CheckBox createElementCheckBox(GlobalSearchElement searchElement) {
        CheckBox cb = new CheckBox(Messages.message("global.search.element." + searchElement.toString().toLowerCase()));
        // Read back by changeElementValue, so this data must not be replaced.
        cb.setData(searchElement);
        return cb;
    }

    private boolean isElementCheckedWithoutCheckedCategory(boolean elementValue, boolean categoryValue) {
        return elementValue && !categoryValue;
    }

    private void setAdditionalConfigVisibility(GlobalSearchElement element, boolean visible) {
        // The consumer ignores its argument and looks the component up again. That lookup is safe
        // only because of the containsKey guard.
        makeGivenActionOnFoundElement(element, (item) -> elementToAdditionalConfigComponentMapping.get(element).setVisible(visible));
    }

    private boolean areAllElementsCheckedOff() {
        return elementToCheckBoxMapping.values().stream().noneMatch(CheckBox::getValue);
    }

    private void createAdditionalConfigForElement(VerticalLayout layout, GlobalSearchElement searchElement) {
        // Only this element gets an extra-config component. It starts hidden until its checkbox is
        // checked.
        if (GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE == searchElement) {
            AdditionalConfigComponent matrixCellValueConfigComponent = new ParameterMatrixAdditionalConfigComponent();
            matrixCellValueConfigComponent.setVisible(false);
            layout.addComponent(matrixCellValueConfigComponent);
            elementToAdditionalConfigComponentMapping.put(searchElement, matrixCellValueConfigComponent);
        }
    }

    /**
     * set all element values to given value
     *
     * @param value to set on each element checkbox
     */
    void setAllElementsValue(boolean value) {
        // Each setValue fires the element listener. The category already holds the same value, so
        // the listener does not change it again.
        log.debug("setting elements:{} to:{}", elementToCheckBoxMapping.values(), value);
        for (Map.Entry<GlobalSearchElement, CheckBox> entry : elementToCheckBoxMapping.entrySet()) {
            entry.getValue().setValue(value);
            if (!value) {//if unchecked then reset additionalConfigComponent
                resetAdditionalConfigFieldsIfExists(entry.getKey());
            }
        }
    }

    /**
     * set specified element value if exists
     *
     * @param element to set its value
     * @param value   to set on element checkbox
     */
    void setElementValue(GlobalSearchElement element, boolean value) {
        // Throws IllegalArgumentException for elements not in this category.
        if (elementToCheckBoxMapping.containsKey(element)) {
            elementToCheckBoxMapping.get(element).setValue(value);
            if (!value) {//if unchecked then reset additionalConfigComponent
                resetAdditionalConfigFieldsIfExists(element);
            }
        } else {
            throw new IllegalArgumentException("no given element:" + element + " in this group");
        }
    }

    /**
     * reset fields
     *
     * @param element that may have additional config components which will be resetted
     */
    private void resetAdditionalConfigFieldsIfExists(GlobalSearchElement element) {
        makeGivenActionOnFoundElement(element, (item) -> elementToAdditionalConfigComponentMapping.get(element).resetComponents());
    }

    /**
     * @return collection of checked elements in group
     */
    Collection<GlobalSearchElement> getCheckedElements() {
        return elementToCheckBoxMapping.entrySet().stream()
                .filter(entry -> entry.getValue().getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * return additional config for specified element (if element has additional config components)
     *
     * @param element to get additional config
     * @return mapping of additional config values
     */
    Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues(GlobalSearchElement element) {
        // Returns an empty map for elements without extra inputs. The panel drops empty maps.
        return elementToAdditionalConfigComponentMapping.containsKey(element) ?
                elementToAdditionalConfigComponentMapping.get(element).getAdditionalConfigValues()
                : Collections.emptyMap();
    }

    /**
     * setting additional config on given value if element have additional config components, otherwise it throws IllegalArgumentException
     *
     * @param element                     to set additional config
     * @param additionalConfigValueMapping mapping to set
     */
    void setAdditionalConfigValues(GlobalSearchElement element, Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValueMapping) {
        // Throws IllegalArgumentException for elements without extra inputs. Callers must pass
        // only such elements.
        if (elementToAdditionalConfigComponentMapping.containsKey(element)) {
            elementToAdditionalConfigComponentMapping.get(element).setAdditionalConfigValues(additionalConfigValueMapping);
        } else {
            throw new IllegalArgumentException("there is no additional config component for element " + element);
        }
    }

    /**
     * validate element additional config value
     *
     * @param element additional config element
     * @return true if user input is valid, false otherwise
     */
    boolean validateCellValueTextField(GlobalSearchElement element) {
        if (elementToAdditionalConfigComponentMapping.containsKey(element)) {
            return elementToAdditionalConfigComponentMapping.get(element).validateCellValueTextField();
        }
        // False here means "no extra inputs", not only invalid input.
        return false;
    }

    /**
     * refresh input values
     *
     * @param element additional config element which data will be refreshed
     */
    void refreshCellValueTextField(GlobalSearchElement element) {
        makeGivenActionOnFoundElement(element, (item) -> elementToAdditionalConfigComponentMapping.get(element).refreshCellValueTextField());
    }

    /**
     * Elements without an extra-config component are skipped silently.
     */
    private void makeGivenActionOnFoundElement(GlobalSearchElement element, Consumer<GlobalSearchElement> consumer) {
        if (elementToAdditionalConfigComponentMapping.containsKey(element)) {
            consumer.accept(element);
        }
    }

}
