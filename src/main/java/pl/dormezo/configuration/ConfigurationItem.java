package pl.dormezo.configuration;

/**
 * One setting of a configuration, which applies to some of the configured elements only.
 *
 * @param <T> type of the configured elements
 */
public interface ConfigurationItem<T> {

    boolean applicableTo(T element);
}
