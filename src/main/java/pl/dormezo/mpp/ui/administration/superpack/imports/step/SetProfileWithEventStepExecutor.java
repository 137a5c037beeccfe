/*
 * Extends the core set-profile import step. Once the base step sets the profile, its code is
 * stored as the current one in GUI storage, and a reload event carrying that code is fired on the
 * event bus.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.SetProfileStepExecutor;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

public class SetProfileWithEventStepExecutor extends SetProfileStepExecutor {

    SetProfileWithEventStepExecutor(GuiServiceProvider serviceProvider, ProgressListener progressListener,
                                    IntegerProgressListener detailProgressListener) {
        // This is only the starting code read from storage; setProfile below overwrites storage
        // with the code the step actually set.
        super(serviceProvider, progressListener, detailProgressListener, serviceProvider.getGuiStorage().getCurrentProfileCode());
    }

    @Override
    protected void setProfile() {
        super.setProfile();
        EventBus eventBus = ((GuiServiceProvider) serviceProvider).getEventBus();
        GuiStorage guiStorage = ((GuiServiceProvider) serviceProvider).getGuiStorage();
        // The storage update comes before the event-bus null check, so storage is updated even
        // when there is no bus.
        guiStorage.setCurrentProfileCode(getProfileCode());

        if (eventBus == null) {
            return;
        }
        // The event names the profile, unlike the create-profile step's reload event.
        eventBus.fireEvent(Event.newReloadDomainProfilesEvent(getProfileCode()));
    }
}
