/*
 * Callback with no arguments or result, run after the import result dialog closes.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

@FunctionalInterface
public interface ExtraAction {
    void action();
}
