/*
 * Shared base for the profile details and editor presenters. showView takes the profile passed in
 * the show event and replaces it with the service's configuration details when those exist; when
 * no profile was passed, it starts a blank one. The code read at that moment is kept as the
 * starting code, and every helper check compares against it, so showView must run before any of
 * them. Subclasses build their own view from bean after calling super.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public abstract class AbstractDomainProfilePresenter implements ShowablePresenter {
    @Autowired
    EventBus eventBus;
    @Autowired
    UserUtils userUtils;
    @Autowired
    DomainProfileService profileService;
    @Autowired
    GuiStorage guiStorage;
    @Autowired
    TagService tagService;
    /**
     * Code of the profile as it was when the view opened. It is null for a new profile and serves
     * as the key for later updates and deletes.
     */
    String startingDomainProfileCode;
    DomainProfileDto bean;

    @Override
    public void showView(ShowEventParameters parameters) {
        DomainProfileDto dto = (DomainProfileDto) parameters.getOther();
        if (dto != null) {
            Optional<DomainProfileDto> details = profileService.findConfigurationDetailsFor(dto.getCode());
            bean = details.orElse(dto);
        } else {
            bean = new DomainProfileDto();
        }
        startingDomainProfileCode = bean.getCode();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    boolean currentlyPreferredProfileIsBeingEdited() {
        return Objects.equals(guiStorage.getCurrentProfileCode(), startingDomainProfileCode);
    }

    boolean profileCodeWasChanged(DomainProfileDto bean) {
        return !bean.getCode().equals(startingDomainProfileCode);
    }

    void setCurrentProfileToFirstInTheList() {
        userUtils.updateCurrentUserPreferredProfile("");
    }

    boolean profileIsNew() {
        return startingDomainProfileCode == null;
    }
}
