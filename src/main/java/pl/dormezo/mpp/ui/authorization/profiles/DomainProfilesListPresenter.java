/*
 * Entry point for the profile list. showView builds or refreshes a DomainProfilesListView and
 * installs it as the main content, and the view calls back here for the profile data and for
 * navigation. New-profile and detail requests go out as show events on the event bus to the editor
 * and details presenters, and detail requests carry the chosen profile.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/profiles")
@Secured("SYSTEM_CONFIG_ACCESS")
public class DomainProfilesListPresenter implements ShowablePresenter {

    private final DomainProfileService profileService;
    private final EventBus eventBus;

    /**
     * Kept between show events within this UI scope, so returning from the details or editor
     * screen can refresh the existing grid instead of building a new view.
     */
    private DomainProfilesListView listView;

    @Autowired
    public DomainProfilesListPresenter(DomainProfileService profileService, EventBus eventBus) {
        this.profileService = profileService;
        this.eventBus = eventBus;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // A new view is built when opened from the menu or when no view exists yet in this UI.
        if (parameters.isFireFromMenu() || listView == null) {
            listView = new DomainProfilesListView(this);
        } else {
            listView.refreshGrid();
        }
        UIUtils.setMainContent(listView);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    public List<DomainProfileDto> getProfiles() {
        return profileService.getAll();
    }

    void newProfile() {
        // Fires the editor's show event without a profile attached.
        eventBus.fireEvent(Event.newShowEvent(DomainProfileEditorPresenter.class));
    }

    void showProfileDetails(DomainProfileDto domainProfile) {
        eventBus.fireEvent(Event.newShowEvent(DomainProfileDetailsPresenter.class, domainProfile));
    }
}
