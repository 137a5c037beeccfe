/*
 * Callback that receives a function after a change, usable as a lambda.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

@FunctionalInterface
public interface FunctionChangeListener {
    void functionChange(FunctionDto newFunction);
}
