/*
 * Contract for running a function body as a test and reporting its language type.
 */
package pl.dormezo.mpp.mp.service.function;

import io.oblevik.runtime.engine.core.function.FunctionInvoker;
import io.oblevik.runtime.function.FunctionType;

public interface TestInvoker {
    TestResult invoke(String body);
    void init(FunctionInvoker invoker);
    FunctionType getType();
}
