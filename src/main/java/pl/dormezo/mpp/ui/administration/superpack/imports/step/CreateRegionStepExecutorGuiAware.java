package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.CreateRegionStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link CreateRegionStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see CreateRegionStepExecutor
 */
class CreateRegionStepExecutorGuiAware extends CreateRegionStepExecutor {

    /**
     * The profile code passed up is read once, here, when the step is built.
     */
    CreateRegionStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener
            , IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Reads the storage on every call, so it reflects a profile set after construction.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
