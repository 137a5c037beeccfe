/*
 * Holds the configuration items chosen for one snapshot element, with storage and lookup inherited
 * from BasicConfigurationContainer. The fluent adder lets callers chain several items onto one
 * instance.
 */
package pl.dormezo.mpp.snapshot.configuration.exp;

import lombok.NoArgsConstructor;

import pl.dormezo.hyperon.common.utils.configuration.BasicConfigurationContainer;
import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@NoArgsConstructor
public class ElementConfiguration extends BasicConfigurationContainer<SnapshotElement> {

    /**
     * Fluent form of addSingleConfigurationItem.
     */
    public ElementConfiguration withSingleConfigurationItem(SingleConfigurationItem<SnapshotElement> item) {
        addSingleConfigurationItem(item);
        return this;
    }

    @Override
    public String toString() {
        // Prints only the inherited items, which gives the text SnapshotConfiguration.toString
        // shows for each element.
        return items.toString();
    }
}
