/*
 * Drives the role details screen. showView checks the read right for roles, then builds a
 * SystemRoleManagementView for the role carried in the event parameters, or for a new SystemRole
 * when none is given. The view calls back into it to store the role, change which users hold it,
 * list users and rights, remove it and reload the screen by code. Whether a save adds or modifies
 * is chosen by the role's id. After a removal it fires a show event for SystemRoleListPresenter.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/roles/roleDetails")
public class SystemRoleManagementPresenter implements ShowablePresenter {

    private final EventBus eventBus;
    private final SystemRoleManagementService roleService;
    private final UserManagementService userService;
    private final SystemRightService rightService;

    public SystemRoleManagementPresenter(final EventBus eventBus, final SystemRoleManagementService roleService,
                                         final UserManagementService userService, final SystemRightService rightService) {
        this.eventBus = eventBus;
        this.roleService = roleService;
        this.userService = userService;
        this.rightService = rightService;
    }

    /**
     * An id of zero is treated as a role not yet stored, so it goes to add; any other id goes to
     * modify. Service exceptions are not caught here and reach the view.
     */
    void saveOrUpdate(final SystemRole role) {
        if (role.getId() == 0) {
            roleService.add(role);
        } else {
            roleService.modify(role);
        }
    }

    public void remove(final SystemRole role) {
        // If the service throws, the show event below is never fired and the user stays on this
        // screen.
        roleService.remove(role.getId());
        eventBus.fireEvent(Event.newShowEvent(SystemRoleListPresenter.class));
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without the read right the user is warned, navigation is marked forbidden and no view is
        // built.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_R.name())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        SystemRole role = getProperSystemRoleInstance(parameters.getOther());
        SystemRoleManagementView view = new SystemRoleManagementView(this, role);
        UIUtils.setMainContent(view);
    }

    private SystemRole getProperSystemRoleInstance(Object object) {
        // Expects the parameter to be a SystemRole or null; any other type fails on the cast.
        return (null != object) ? (SystemRole) object : new SystemRole();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    List<SystemUser> getAllUsers() {
        List<SystemUser> allUsers = userService.getUsers();
        // List.sort reorders the returned list in place, so both columns of the users select
        // follow login order.
        allUsers.sort(UserUtils.userLoginComparator);
        return allUsers;
    }

    /**
     * Works on set differences: with old {a, b} and new {b, c}, user a loses the role, c gains it
     * and b is left alone. Removal runs before addition.
     */
    void saveUserRoleRelations(final Set<SystemUser> oldUsers, final Set<SystemUser> newUsers, final SystemRole role) {
        List<SystemUser> usersToDeleteRole = getProperListWithUsers(oldUsers, newUsers);
        userService.removeRoleFromUsers(usersToDeleteRole, role);
        List<SystemUser> usersToAddRole = getProperListWithUsers(newUsers, oldUsers);
        userService.addRoleToUsers(usersToAddRole, role);
    }

    private List<SystemUser> getProperListWithUsers(final Set<SystemUser> listToStreamFor, final Set<SystemUser> listToCompare) {
        // Keeps the members of the first set that the second set does not contain, relying on
        // SystemUser equality for the contains check.
        return listToStreamFor.stream()
                .filter(systemUser -> notContains(listToCompare, systemUser))
                .collect(Collectors.toList());
    }

    private boolean notContains(final Set<SystemUser> systemUsers, final SystemUser systemUser) {
        return !systemUsers.contains(systemUser);
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    public void processBack() {
        // Does nothing when the bus reports no earlier view to return to.
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

	List<SystemRightDto> getAllRights(){
		return rightService.getRights();
	}

    /**
     * Rereads the role from the service and replaces the main content with a new view, so any
     * state held by the current view is dropped.
     */
    void reloadSystemRoleManagerView(String roleCode){
        SystemRole systemRole = roleService.getRoleByCode(roleCode);
        UIUtils.setMainContent(new SystemRoleManagementView(this, systemRole));
    }
}
