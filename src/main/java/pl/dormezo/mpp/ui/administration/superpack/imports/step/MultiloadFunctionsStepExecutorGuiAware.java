package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.MultiloadFunctionsStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link MultiloadFunctionsStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see MultiloadFunctionsStepExecutor
 */
class MultiloadFunctionsStepExecutorGuiAware extends MultiloadFunctionsStepExecutor {

    /**
     * Passes the base class the profile current in GuiStorage when this step is constructed, fixed
     * thereafter.
     */
    MultiloadFunctionsStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener
            , IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Re-read on every call, so a profile changed after construction shows up here.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
