package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.MultiloadParamsStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link MultiloadParamsStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see MultiloadParamsStepExecutor
 */
class MultiloadParamsStepExecutorGuiAware extends MultiloadParamsStepExecutor {

    /**
     * The profile code given to the base class is read once, at construction.
     */
    MultiloadParamsStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Reads GuiStorage on each call, so it reflects a profile set after construction.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
