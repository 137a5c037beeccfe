package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.MultiloadDomainStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link MultiloadDomainStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see MultiloadDomainStepExecutor
 */
class MultiloadDomainStepExecutorGuiAware extends MultiloadDomainStepExecutor {

    /**
     * The profile code passed up is taken from GuiStorage once, at construction, and then stays
     * fixed.
     */
    MultiloadDomainStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener,
                                        IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Looked up anew on each call, so it follows a profile set by an earlier step.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
