/*
 * Drop-down for choosing the current domain profile, kept in step with the presenter in both
 * directions. A user change stores the chosen code as a preference, or null for the empty entry,
 * and fires a region-version-changed event. A RELOAD_DOMAIN_PROFILES event on the bus refills the
 * list from the presenter and reselects a profile. During a refill the value-change listener is
 * removed and added again, so programmatic selection is not reported as a user change; items live
 * in a mutable list behind a ListDataProvider that is cleared and refilled in place.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.shared.Registration;
import com.vaadin.ui.ComboBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.event.Event;

class DomainProfileComboBox extends ComboBox<DomainProfileDto> {

    private static final long serialVersionUID = -2491728979218277116L;
    private final transient MainPresenter presenter;
    private Registration registration;
    private ListDataProvider<DomainProfileDto> provider;

    DomainProfileComboBox(MainPresenter presenter) {
        this.presenter = presenter;
        initialize();
    }

    private void initialize() {
        provider = new ListDataProvider<>(new ArrayList<>());
        setDataProvider(provider);
        setItemCaptionGenerator(domainProfileDto -> domainProfileDto.getCode());
        setTextInputAllowed(false);
        // The empty entry lets the user clear the profile; its caption is the upper-cased
        // localized not-chosen text wrapped in angle brackets.
        setEmptySelectionAllowed(true);
        setEmptySelectionCaption(getProfileNotChosenCaption());
        // Registered before the first refresh because clearCurrentProfiles removes the current
        // registration and would fail on a null one.
        registration = addValueChangeListener(value -> profileWasChanged());
        refreshDomainProfileComboBox(presenter.getCurrentProfileCode());

        // The handler ignores events other than RELOAD_DOMAIN_PROFILES, whose parameter is cast to
        // String and used as the profile code to select.
        presenter.getEventBus().register(this::refreshComboBoxOnEvent);
    }

    private String getProfileNotChosenCaption() {
        String notChosenUpperCased = Messages.message("settings.profiles.notChosen").toUpperCase();
        return String.format("<%s>", notChosenUpperCased);
    }

    private void refreshComboBoxOnEvent(pl.dormezo.mpp.ui.bus.event.Event event) {
        if (event.getType() == pl.dormezo.mpp.ui.bus.event.Event.Type.RELOAD_DOMAIN_PROFILES) {
            refreshDomainProfileComboBox((String) event.getParameter());
        }
    }

    private void profileWasChanged() {
        // An empty selection yields a null code, which is passed on unchanged.
        final String code = Objects.isNull(getValue()) ? null : getValue().getCode();
        presenter.setProfilePreference(code);
        presenter.getEventBus().fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newRegionVersionChanged("profileChange"));
    }

    private void refreshDomainProfileComboBox(String profileCode) {
        // Captured before the list is cleared so it can be restored when no profile matches the
        // requested code.
        DomainProfileDto currentlySelectedProfile = getSelectedItem().orElse(null);
        clearCurrentProfiles();
        List<DomainProfileDto> allProfiles = getFreshProfiles();
        // Runs with no listener attached, so this selection is neither stored as a preference nor
        // fires an event.
        setSelectedItem(findMatchingProfileOrCurrentlySelected(allProfiles, profileCode, currentlySelectedProfile));
        // Reattached after every refresh; each refresh removes exactly one registration first, so
        // listeners do not pile up.
        registration = addValueChangeListener(value -> profileWasChanged());
    }

    private List<DomainProfileDto> getFreshProfiles() {
        List<DomainProfileDto> allProfiles = presenter.getAllProfiles();
        // The items are changed inside the provider's own list, and refreshAll makes the combo box
        // reread them.
        provider.getItems().addAll(allProfiles);
        provider.refreshAll();
        return allProfiles;
    }

    private void clearCurrentProfiles() {
        registration.remove();
        provider.getItems().clear();
    }

    private DomainProfileDto findMatchingProfileOrCurrentlySelected(List<DomainProfileDto> allProfiles, String profileCode, DomainProfileDto currentlySelectedProfile) {
        // The first case-insensitive match wins; for example, code "abc" selects a profile coded
        // "ABC". With no match the previous selection is kept, and that selection may itself be
        // null.
        return allProfiles.stream().filter(domainProfileDto -> isCodeMatching(domainProfileDto, profileCode))
                .findFirst()
                .orElse(currentlySelectedProfile);

    }

    private boolean isCodeMatching(DomainProfileDto domainProfileDto, String profileCode) {
        return StringUtils.equalsIgnoreCase(profileCode, domainProfileDto.getCode());
    }

}
