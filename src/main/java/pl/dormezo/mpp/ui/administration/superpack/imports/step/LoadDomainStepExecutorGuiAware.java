package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.LoadDomainStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link LoadDomainStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see LoadDomainStepExecutor
 */
class LoadDomainStepExecutorGuiAware extends LoadDomainStepExecutor {

    /**
     * Passes up the profile current in GuiStorage at construction; later profile changes do not
     * alter it.
     */
    LoadDomainStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener,
                                          IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Reads GuiStorage on each call, so it returns a profile set by an earlier step.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
