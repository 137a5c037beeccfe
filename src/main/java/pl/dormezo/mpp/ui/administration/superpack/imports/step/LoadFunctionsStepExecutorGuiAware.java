package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.LoadFunctionsStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link LoadFunctionsStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see LoadFunctionsStepExecutor
 */
class LoadFunctionsStepExecutorGuiAware extends LoadFunctionsStepExecutor {

    /**
     * The base class receives the profile code as it stands when this step is built.
     */
    LoadFunctionsStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener
            , IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Looked up on each call, so a profile changed after construction is reflected.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
