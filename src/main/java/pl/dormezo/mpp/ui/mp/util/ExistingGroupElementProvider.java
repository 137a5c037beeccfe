/*
 * Common contract for asking whether a named parametrization element already exists.
 */
package pl.dormezo.mpp.ui.mp.util;

import javax.validation.constraints.NotNull;

public interface ExistingGroupElementProvider {
    ExistenceStatus getStatus(@NotNull String functionName);
}
