/*
 * Builds the header's user-details strip, adding the domain-profile selector, the work-session
 * indicator and the logged-in user block in that order. The user block shows an HTML-escaped
 * login, an optional Gravatar image and a logout button wired to the presenter. A listener on the
 * presenter's event bus marks the profile combo box dirty whenever profiles are reloaded.
 * showWorkSessionInfo lets callers refresh the session indicator built during construction.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.event.Event;

class UserDetailsLayout extends CssLayout {

    private static final long serialVersionUID = 1218749519687678054L;

    private final transient MainPresenter presenter;

    /**
     * Kept so showWorkSessionInfo can refresh it; it is assigned in initComponents before any
     * caller can reach it.
     */
    private WorkSessionInfo workSessionInfoComponent;

    UserDetailsLayout(final MainPresenter presenterIn){
        this.presenter = presenterIn;
        initComponents();
    }

    /**
     * In a CSS layout, the add order is the on-screen order: profile, then session, then user.
     */
    private void initComponents(){
        addStyleName("additional-data");
        addProfileComboBox();
        addWorkSessionComponent();
        addLoggedUser();
    }

    private void addLoggedUser() {
        CssLayout userLayout = Layouts.cssLayoutWithStyle("user");

        String username = presenter.getLoginInfo();
        Label user = Labels.undefinedSizeLabelWithText(prepareUserNameForLabel(username));
        // In HTML mode the label renders markup, so escaping the name first makes characters such
        // as < appear as text.
        user.setContentMode(ContentMode.HTML);
        user.setId("muv-user");
        // This empty label carries only the icon style.
        Label userIcon = Labels.undefinedSizeLabelWithText("");
        userIcon.setStyleName("mpp-icon-set-user");

        userLayout.addComponent(userIcon);
        userLayout.addComponent(user);

        // The image starts as the default user icon, and UserGravatar switches its source later
        // from a background thread.
        if(presenter.isGravatarDisplayingActive()){
            UserGravatar gravatar = new UserGravatar(presenter.getCurrentUser().getEmail());
            Image userImage = gravatar.getImage();
            userImage.setHeight("30px");
            userLayout.addComponent(userImage);
        }

        Button logout = createLogoutButton();
        userLayout.addComponent(logout);

        addComponent(userLayout);
    }

    private Button createLogoutButton() {
        Button logout = new Button();
        logout.setWidthUndefined();
        logout.setStyleName("mpp-icon-sign-out");
        logout.addClickListener(event -> presenter.logout());
        return logout;
    }

    /**
     * HTML4 escaping, for example "a<b" becomes "a&lt;b".
     */
    private String prepareUserNameForLabel(final String usernameIn) {
        return StringEscapeUtils.escapeHtml4(usernameIn);
    }

    private void addWorkSessionComponent() {
        workSessionInfoComponent = new WorkSessionInfo(presenter, presenter.getWorkSession());
        addComponent(workSessionInfoComponent);
    }

    private void addProfileComboBox() {
        Label profileLabel = Labels.undefinedSizeLabelWithText(Messages.message("mainView.domainProfileSelector"));
        profileLabel.setStyleName("profile-label");
        DomainProfileComboBox domainProfileComboBox = new DomainProfileComboBox(presenter);
        domainProfileComboBox.setDescription(Messages.message("mainView.tooltips.domainProfileSelector"));

        CssLayout profileLayout = new CssLayout();
        profileLayout.addComponent(profileLabel);
        profileLayout.addComponent(domainProfileComboBox);
        profileLayout.setStyleName("profile");

        addComponent(profileLayout);

        // Only RELOAD_DOMAIN_PROFILES events are acted on. Marking the combo box dirty makes it be
        // sent to the client again; all other event types are ignored.
        presenter.getEventBus().register(event -> {
            if(event.getType() == pl.dormezo.mpp.ui.bus.event.Event.Type.RELOAD_DOMAIN_PROFILES){
                domainProfileComboBox.markAsDirty();
            }
        });
    }

    /**
     * The reload recomputes the caption from the presenter's current session, not the one given at
     * construction.
     */
    void showWorkSessionInfo() {
        workSessionInfoComponent.reload();
    }
}
