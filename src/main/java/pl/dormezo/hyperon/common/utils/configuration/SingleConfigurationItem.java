package pl.dormezo.hyperon.common.utils.configuration;

import pl.dormezo.configuration.ConfigurationItem;

/**
 * A configuration item of which a container holds at most one per item class.
 */
public interface SingleConfigurationItem<T> extends ConfigurationItem<T> {
}
