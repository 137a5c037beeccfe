package pl.dormezo.hyperon.common.utils.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import pl.dormezo.configuration.ConfigurationItem;

/**
 * Configuration items of one element, in the order added. A single item replaces the earlier items
 * of its class; other items are added beside them.
 */
public class BasicConfigurationContainer<T> {

    protected final List<ConfigurationItem<T>> items = new ArrayList<>();

    public void addConfigurationItem(ConfigurationItem<T> item) {
        items.add(item);
    }

    public void addSingleConfigurationItem(SingleConfigurationItem<T> item) {
        removeSingleConfigurationItemOfType(item.getClass());
        items.add(item);
    }

    public void removeSingleConfigurationItemOfType(Class<?> itemClass) {
        items.removeIf(itemClass::isInstance);
    }

    /**
     * Adds those of the items that apply to the given element.
     */
    public void addApplicableConfigurationItems(Collection<? extends ConfigurationItem<T>> newItems, T element) {
        for (ConfigurationItem<T> item : newItems) {
            if (item instanceof SingleConfigurationItem && item.applicableTo(element)) {
                addSingleConfigurationItem((SingleConfigurationItem<T>) item);
            } else if (item.applicableTo(element)) {
                addConfigurationItem(item);
            }
        }
    }

    /**
     * The first item of the class.
     */
    public <C> Optional<C> getConfigurationItem(Class<C> itemClass) {
        return items.stream().filter(itemClass::isInstance).map(itemClass::cast).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + items;
    }
}
