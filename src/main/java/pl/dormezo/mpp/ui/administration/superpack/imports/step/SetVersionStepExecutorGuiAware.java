package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.SetVersionStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link SetVersionStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see SetVersionStepExecutor
 */
class SetVersionStepExecutorGuiAware extends SetVersionStepExecutor {

    /**
     * The profile code passed up is the one in GuiStorage when this step is built.
     */
    SetVersionStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener,
                           IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Re-read from GuiStorage on each call, so it follows a profile set after construction.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
