/*
 * Shows a read-only profile screen and handles removing the profile. showView loads the profile
 * through the base class and installs a details view bound to it, and editProfile forwards the
 * profile to the editor presenter through the event bus. Removal deletes by the starting code and
 * resets the user's preferred profile if that profile was removed. It then returns to the list and
 * reloads the profile selection.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.exception.UsedDomainProfileException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/profiles/profileDetails")
@Secured("SYSTEM_CONFIG_ACCESS")
public class DomainProfileDetailsPresenter extends AbstractDomainProfilePresenter {
    private static final Logger log = LoggerFactory.getLogger(DomainProfileDetailsPresenter.class);

    @Override
    public void showView(ShowEventParameters parameters) {
        super.showView(parameters);
        UIUtils.setMainContent(new DomainProfileDetailsView(this, bean));
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    void editProfile(DomainProfileDto domainProfile) {
        eventBus.fireEvent(Event.newShowEvent(DomainProfileEditorPresenter.class, domainProfile));
    }

    /**
     * A UsedDomainProfileException from the service becomes an error notification and a log entry,
     * so the screen stays on the details view. The success log line runs only when nothing was
     * thrown.
     */
    public void remove() {
        try {
            log.info("Removing profile {}", startingDomainProfileCode);
            tryToRemoveProfileAndNotify();
            log.info("Profile {} deleted successfully", startingDomainProfileCode);
        } catch (UsedDomainProfileException ex) {
            Notification.show(Messages.message("settings.profiles.cantDeleteUsedProfile"), Notification.Type.ERROR_MESSAGE);
            log.error("Can't delete used profile " + startingDomainProfileCode, ex);
        }
    }

    private void tryToRemoveProfileAndNotify() {
        profileService.deleteProfileIfNotUsedOrThrow(startingDomainProfileCode);
        // The check runs after the delete, but it compares codes only, so it still tells whether
        // the removed profile was the user's current one.
        if (currentlyPreferredProfileIsBeingEdited()) {
            setCurrentProfileToFirstInTheList();
        }
        eventBus.fireEvent(Event.newShowEvent(DomainProfilesListPresenter.class));
        // The reload reads the current profile code only after the preferred profile may have been
        // changed above.
        eventBus.fireEvent(Event.newReloadDomainProfilesEvent(guiStorage.getCurrentProfileCode()));
        Notification.show(Messages.message("settings.profiles.deletePopup.success"), Notification.Type.HUMANIZED_MESSAGE);
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Does nothing when the event bus reports no back navigation.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }
}
