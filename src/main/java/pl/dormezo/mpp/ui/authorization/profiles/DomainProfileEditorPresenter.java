/*
 * Drives the profile editor. showView loads the profile and installs an editor view, and the view
 * calls save with a freshly bound copy. Save creates or updates the profile by the starting code
 * and repoints the user's preferred profile when its code changed. It then shows the details
 * screen and reloads the profile list. Cancel returns to the list for a new profile, or otherwise
 * to the details of the profile being edited.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.exception.DomainProfileExistsException;
import pl.dormezo.mpp.mp.service.domain.exception.UsedDomainProfileException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable("/profiles/profileEdit")
@Secured("SYSTEM_CONFIG_ACCESS")
public class DomainProfileEditorPresenter extends AbstractDomainProfilePresenter {

    private static final Logger log = LoggerFactory.getLogger(DomainProfileEditorPresenter.class);

    @Override
    public void showView(ShowEventParameters parameters) {
        super.showView(parameters);
        UIUtils.setMainContent(new DomainProfileEditorView(this, bean));
    }

    /**
     * Returns false when the service rejects the change, either because the profile is used or
     * because its code already exists, and the view then leaves its own bean unchanged.
     * Navigation, the reload and the success message happen only after saveAndUpdate returns
     * normally.
     */
    public boolean save(DomainProfileDto bean) {
        boolean isSavedSuccess = true;
        try {
            saveAndUpdate(bean);
            eventBus.fireEvent(Event.newShowEvent(DomainProfileDetailsPresenter.class, bean));
            eventBus.fireEvent(Event.newReloadDomainProfilesEvent(guiStorage.getCurrentProfileCode()));
            Notification.show(Messages.message("settings.profiles.saveSuccess"), Notification.Type.HUMANIZED_MESSAGE);
        } catch (UsedDomainProfileException ex) {
            log.warn("Cannot modify profile:{}, since it is used in the system", bean.getCode());
            Notification.show(Messages.message("settings.profiles.cantRenameUsedProfile"), Notification.Type.ERROR_MESSAGE);
            isSavedSuccess = false;
        } catch (DomainProfileExistsException ex) {
            log.warn("Domain profile already exists: {}", bean.getCode());
            Notification.show(Messages.message("settings.profiles.cantOverwriteProfile", bean.getCode()), Notification.Type.ERROR_MESSAGE);
            isSavedSuccess = false;
        }
        return isSavedSuccess;
    }

    void saveAndUpdate(DomainProfileDto bean) {
        // The starting code is null for a new profile; an existing one is updated under it.
        if (startingDomainProfileCode == null) {
            profileService.save(bean);
        } else {
            profileService.updateExistingProfile(bean, startingDomainProfileCode);
        }
        // Runs only when the create or update call returned without an exception.
        updatePreferredProfileIfItsCodeChanged(bean);
    }

    private void updatePreferredProfileIfItsCodeChanged(DomainProfileDto bean) {
        // Example: the user's current profile is A, and A is renamed to B. Both checks hold, so
        // the preference becomes B. Renaming a different profile, or saving A with the same code,
        // changes nothing.
        if (currentlyPreferredProfileIsBeingEdited() && profileCodeWasChanged(bean)) {
            userUtils.updateCurrentUserPreferredProfile(bean.getCode());
        }
    }

    public void cancel() {
        if (profileIsNew()) {
            eventBus.fireEvent(Event.newShowEvent(DomainProfilesListPresenter.class));
        } else {
            // Shows the details of the profile held since showView.
            eventBus.fireEvent(Event.newShowEvent(DomainProfileDetailsPresenter.class, bean));
        }
    }

    void refreshProfileComboBox() {
        eventBus.fireEvent(Event.newReloadDomainProfilesEvent(guiStorage.getCurrentProfileCode()));
    }

    public List<TagDto> getAllTags() {
        return tagService.getAllActiveTags();
    }
}
