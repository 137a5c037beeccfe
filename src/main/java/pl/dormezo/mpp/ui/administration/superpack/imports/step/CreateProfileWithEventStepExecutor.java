/*
 * Extends the core profile-creation import step so that, once the profile and its configuration
 * have been imported, the GUI event bus is asked to reload domain profiles. The base step receives
 * the profile code held in GUI storage.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.CreateProfileStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

public class CreateProfileWithEventStepExecutor extends CreateProfileStepExecutor {

    CreateProfileWithEventStepExecutor(GuiServiceProvider serviceProvider,
                                       ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        // The profile code is read from GUI storage once, when the step is built, and handed to
        // the base step.
        super(serviceProvider, progressListener, detailProgressListener,
                serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    @Override
    protected void importProfileAndConfiguration() {
        // The base import runs first, so the reload event follows only a normal return; an
        // exception skips it.
        super.importProfileAndConfiguration();
        // The cast holds because the constructor accepts only a GuiServiceProvider.
        EventBus eventBus = ((GuiServiceProvider) serviceProvider).getEventBus();
        // With no event bus the import still completes; only the notification is skipped.
        if (eventBus == null) {
            return;
        }
        // This event carries no profile code, unlike the one fired by the set-profile step.
        eventBus.fireEvent(Event.newReloadDomainProfilesEvent());
    }
}
