package pl.dormezo.hyperon.common.utils.functional;

/**
 * An action with no arguments and no result.
 */
@FunctionalInterface
public interface Doable {
    void execute();
}
