/*
 * Combo-box filter. The constructor stretches the box to full width, fills it with the given
 * values and caption generator, and passes the filter factory to the base class.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ItemCaptionGenerator;

import java.util.Collection;
import java.util.function.Function;

import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 *  Filter component based on combo box
 * @param <T> type of filter combobox
 */
public class ComboBoxFilterComponent<T> extends AbstractFilterComponent<T, ComboBox<T>> {


    private static final long serialVersionUID = 777285158926152252L;

    public ComboBoxFilterComponent(ComboBox<T> comboBox,
                                   Collection<T> values,
                                   ItemCaptionGenerator<T> captionGenerator,
                                   Function<AbstractFilterComponent<T, ComboBox<T>>, PropertyFilterable<T>> filterFactory) {
        super(comboBox, filterFactory);
        comboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        comboBox.setItems(values);
        comboBox.setItemCaptionGenerator(captionGenerator);
    }

    public void setItems(T[] items) {
        // Replaces the selectable items set in the constructor with the given array.
        getComponent().setItems(items);
    }

}
