/*
 * Presenter of the users list, reached under /users and scoped to one UI. showView refuses entry
 * without the users read right, otherwise builds a UsersListView bound to this presenter, and that
 * view calls back for statuses, users and actions. Editing and creating fire show events for
 * UserManagementPresenter on the event bus, while an import opens a progress window whose
 * completion rebuilds the list view. The view field is shared between showView and that import
 * callback.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.authorization.users.imports.UsersImporterProgressWindow;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

/**
 * Users list under "/users": opens user details, adds, imports and exports users.
 */
@UIScope
@SpringComponent
@Navigateable("/users")
public class UsersListPresenter implements ShowablePresenter {

    private final EventBus eventBus;
    private final GuiStorage guiStorage;
    private final UserManagementService userService;
    private final SystemRoleManagementService roleService;
    /**
     * Null until the first allowed showView; replaced by each allowed show and each finished
     * import.
     */
    private UsersListView view;

    public UsersListPresenter(EventBus eventBus, GuiStorage guiStorage, UserManagementService userService,
            SystemRoleManagementService roleService) {
        this.eventBus = eventBus;
        this.guiStorage = guiStorage;
        this.userService = userService;
        this.roleService = roleService;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Returning before the view is built leaves the current content and the view field
        // untouched.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_USERS_R.name())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        view = new UsersListView(this);
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    List<UserStatus> getStatuses() {
        // All statuses in declaration order, as a fixed-size list backed by a fresh array.
        return Arrays.asList(UserStatus.values());
    }

    /**
     * A new mutable list on each call; the view refills its provider from it.
     */
    List<UserListingDto> getUsers() {
        // Calls the service every time rather than caching the users.
        return userService.getUsers().stream().map(UsersListPresenter::toListing).collect(Collectors.toList());
    }

    private static UserListingDto toListing(SystemUser user) {
        // A missing create date stays null; otherwise the instant is read in the JVM default zone,
        // so one stored time can show differently on servers set to other zones.
        LocalDateTime created = user.getCreateDate() == null ? null
                : LocalDateTime.ofInstant(user.getCreateDate().toInstant(), ZoneId.systemDefault());
        // Only role codes are kept, in a set, so repeated codes collapse to one.
        Set<String> roles = user.getRoles().stream().map(SystemRole::getCode).collect(Collectors.toSet());
        return new UserListingDto(user.getId(), user.getLogin(), user.getFirstName(), user.getLastName(), created,
                user.getStatus(), roles);
    }

    void editUser(Integer userId) {
        // Loads the user first and passes it with the show event; createNewUser fires the same
        // event without a user.
        eventBus.fireEvent(Event.newShowEvent(UserManagementPresenter.class, userService.getUser(userId)));
    }

    void createNewUser() {
        eventBus.fireEvent(Event.newShowEvent(UserManagementPresenter.class));
    }

    /**
     * After the import a new list is shown, as when the screen is opened: refilling the shown grid's items
     * alone sends nothing to the browser.
     */
    void importUsers() {
        // The import status is not read; the assignment keeps the view field pointing at the list
        // now on screen.
        UI.getCurrent().addWindow(new UsersImporterProgressWindow(userService, roleService,
                ImportResultHandlerGUI.wrap((ImportStatus status) -> UIUtils.setMainContent(view = new UsersListView(this)))));
    }

    UserManagementService getService() {
        return userService;
    }

    String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    @Value
    static class UserListingDto {
        Integer id;
        String login;
        String firstName;
        String lastName;
        LocalDateTime createDateTime;
        UserStatus status;
        Set<String> roles;
    }
}
