/*
 * Vaadin component that lets the user pick one profile from a fixed list for a superpack step and
 * writes the choice into that step's GuiPackStepBean. A Binder marks the combo box as required,
 * and each time a value is set it is validated; for steps with a source profile, an empty
 * selection records a custom problem on the step bean, and a non-empty one removes it. Other code
 * can set the profile directly, derive it from a filter string, or listen for changes the user
 * makes.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;

public class ProfileFilter extends CustomComponent {

    private static final long serialVersionUID = -4566374484031418698L;

    private static final String EMPTY_PROFILE_MESSAGE = "superpack.profile.empty";

    /**
     * Transient, so Java serialization of this component leaves the step bean out.
     */
    private transient GuiPackStepBean stepBean;

    private List<String> allProfiles;

    private ComboBox<String> selectedProfile;

    /**
     * Used only to validate the required combo box; StringHolder serves as its bean type.
     */
    private Binder<StringHolder> comboBoxBinder;

    ProfileFilter(List<String> allProfiles, GuiPackStepBean stepBean) {
        this.allProfiles = allProfiles;
        this.stepBean = stepBean;
        initLayout();
    }

    /**
     * createComboBox must run before setProfileValue, because setProfileValue relies on both
     * selectedProfile and comboBoxBinder being set; the step's stored profile code is then shown
     * and validated at once.
     */
    private void initLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.addComponent(createProfileLabel());

        selectedProfile = createComboBox();
        setProfileValue(stepBean.getProfileCode());

        layout.addComponent(selectedProfile);

        setCompositionRoot(layout);
    }

    private Label createProfileLabel() {
        Label label = new Label(Messages.message("profileFilter.profile.label"));
        label.setWidth(170, Sizeable.Unit.PIXELS);
        return label;
    }

    private ComboBox<String> createComboBox() {
        ComboBox<String> comboBox = new ComboBox<>();
        comboBox.setItems(allProfiles);
        comboBoxBinder = new Binder<>();
        comboBoxBinder.forField(comboBox)
                .asRequired(Messages.message(EMPTY_PROFILE_MESSAGE))
                .bind(StringHolder::getProfileComboBox, StringHolder::setProfileComboBox);
        return comboBox;
    }

    public String getValue() {
        return selectedProfile.getValue();
    }

    /**
     * Funkcja ustawia profil dla podanego filtra.
     * W przypadku braku podanego filtra zostaje ustawiony profil podany aktualnym krokiem Superpaka.
     *
     * @param filter             filter.
     * @param currentProfileCode profil własny.
     */
    void setProfileByGivenFilter(String filter, String currentProfileCode) {
        // If no profile code is found for the filter, null is passed on, which clears the combo
        // box and the step bean's profile code.
        setProfileValue(SuperpackUtils.getProfileCodeFromFilter(filter, allProfiles, currentProfileCode).orElse(null));
    }

    void setCurrentProfileValue(String currentProfileCode) {
        setProfileValue(currentProfileCode);
    }

    /**
     * Order matters: the combo box is updated before validate so the required check sees the new
     * value, and the bean is updated before the problem check, which asks the bean what kind of
     * step it is.
     */
    void setProfileValue(String profileCode) {
        selectedProfile.setSelectedItem(profileCode);
        comboBoxBinder.validate();
        stepBean.setProfileCode(profileCode);
        if (stepBean.isStepWithSourceProfile()) {
            addCustomProblemIfProfileCodeIsBlank(profileCode);
        }
    }

    /**
     * A problem is added only when the required check fails and the code is null or empty. For
     * example, null leaves the combo box empty, so the problem is added. A code such as "A" passes
     * the check, so the problem is removed; a blank code like " " also leads to removal, because
     * isEmpty does not treat whitespace as empty.
     */
    private void addCustomProblemIfProfileCodeIsBlank(String profileCode) {
        if (!comboBoxBinder.isValid() && StringUtils.isEmpty(profileCode)) {
            stepBean.addCustomProblem(EMPTY_PROFILE_MESSAGE);
        } else {
            stepBean.removeProblemIfExists(EMPTY_PROFILE_MESSAGE, null);
        }
    }

    void addChangeProfileListener(HasValue.ValueChangeListener<String> listener) {
        selectedProfile.addValueChangeListener(listener);
    }

    private static class StringHolder {
        private String profileComboBox;

        public void setProfileComboBox(String profileComboBox) {
            this.profileComboBox = profileComboBox;
        }

        public String getProfileComboBox() {
            return profileComboBox;
        }
    }
}
