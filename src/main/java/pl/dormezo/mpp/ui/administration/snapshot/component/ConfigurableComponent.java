package pl.dormezo.mpp.ui.administration.snapshot.component;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * A part of the export screen that contributes configuration items of a snapshot element.
 */
interface ConfigurableComponent {

    List<ConfigurationItem<SnapshotElement>> getConfigurationItems();
}
