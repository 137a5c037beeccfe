package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.ScheduleVersionStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

/**
 * Overridden {@link ScheduleVersionStepExecutor} which gets profileCode from {@link pl.dormezo.mpp.ui.GuiStorage#getCurrentProfileCode()},
 * so it is possible to change profile during superpack importing.
 *
 * @see ScheduleVersionStepExecutor
 */
class ScheduleVersionStepExecutorGuiAware extends ScheduleVersionStepExecutor {

    /**
     * Hands the base class the profile current in GuiStorage at construction; later changes do not
     * reach it.
     */
    ScheduleVersionStepExecutorGuiAware(GuiServiceProvider serviceProvider, ProgressListener progressListener,
                                        IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    /**
     * Looked up on every call, so a profile set by an earlier step is returned.
     */
    protected String getCurrentProfileCode() {
        return ((GuiServiceProvider) serviceProvider).getGuiStorage().getCurrentProfileCode();
    }
}
