/*
 * An action with no arguments and no result, used as a lambda.
 */
package pl.dormezo.mpp.mp.watcher;

@FunctionalInterface
public interface Lockable {

    void executeAction();
}
