package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.CreateVersionStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link CreateVersionStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see CreateVersionStepExecutor
 */
class CreateVersionStepExecutorGuiAware extends CreateVersionStepExecutor {

    /**
     * The profile code handed to the base class is fixed at the moment this step is built.
     */
    CreateVersionStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener
            , IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Looked up anew on each call, so a profile changed after construction is seen here.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
