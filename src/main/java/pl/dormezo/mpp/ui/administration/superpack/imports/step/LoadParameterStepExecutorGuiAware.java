package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.LoadParametersStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link LoadParametersStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see LoadParametersStepExecutor
 */
public class LoadParameterStepExecutorGuiAware extends LoadParametersStepExecutor {

    /**
     * Hands the base class the profile current in GuiStorage at construction; it is not updated
     * later.
     */
    LoadParameterStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener
            , IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }


    /**
     * Reads GuiStorage on every call, so a profile set after construction is returned.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
