/*
 * Drives the role list screen for one UI, reached through the "/roles" navigation path. showView
 * checks the read right, then either builds a new SystemRoleListView or refreshes the one already
 * built, and puts it in the main content area. Opening or editing a role fires a show event for
 * SystemRoleManagementPresenter on the event bus. Importing opens a progress window whose result
 * callback reloads the list view's table. The view calls back into this presenter for sorted
 * roles, the services and the current profile code.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.List;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.authorization.roles.imports.RolesImporterProgressWindow;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

/**
 * UI scope gives each Vaadin UI its own presenter, so listView is per browser UI.
 */
@UIScope
@SpringComponent
@Navigateable("/roles")
public class SystemRoleListPresenter implements ShowablePresenter {

    private final EventBus eventBus;

    private final GuiStorage guiStorage;

    private final SystemRoleManagementService roleService;
    private final SystemRightService rightService;

    /**
     * Null until the first successful showView. The import callback uses it, so importing needs a
     * shown view.
     */
    private SystemRoleListView listView;

    /**
     * Sorts the service's list in place, so that list must be modifiable. The view also later
     * clears and refills this same list through its data provider.
     */
    public List<SystemRole> getRoles() {
        List<SystemRole> roles = roleService.getRoles();
        roles.sort(SystemRole.ROLE_BY_CODE_ORDER);
        return roles;
    }

    /**
     * A show event with no role opens the management screen for a new role, while editRole passes
     * the selected role as the event's payload.
     */
    void createNewRole() {
        eventBus.fireEvent(Event.newShowEvent(SystemRoleManagementPresenter.class));
    }

    void editRole(SystemRole role) {
        eventBus.fireEvent(Event.newShowEvent(SystemRoleManagementPresenter.class, role));
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without the read right, the user gets a warning and navigation is marked as forbidden,
        // so the current content stays as it is.
        if (!UserRoleChecker.hasRight(SystemRights.SYSCONFIG_ROLES_R.name())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }

        // A menu show, or the first show in this UI, builds a fresh view. Any other show reuses
        // that view and only refreshes its data.
        if (parameters.isFireFromMenu() || listView == null) {
            listView = new SystemRoleListView(this);
        } else {
            listView.refreshTable();
        }

        UIUtils.setMainContent(listView);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing this list leaves the navigation tree path unchanged.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * The result handler refreshes the table for any ImportStatus it receives, so the list is
     * reloaded whether or not the import succeeded.
     */
    void importRoles() {
        RolesImporterProgressWindow progress =
            new RolesImporterProgressWindow(roleService,
                rightService,
                ImportResultHandlerGUI
                    .wrap((ImportStatus status) -> {
                        listView.refreshTable();
                    }));

        UI.getCurrent().addWindow(progress);
    }

    /**
     * Used by the list view when it creates the export window.
     */
    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public SystemRoleListPresenter(EventBus eventBus,
                                   GuiStorage guiStorage,
                                   SystemRoleManagementService roleService,
                                   SystemRightService rightService) {
        this.eventBus = eventBus;
        this.guiStorage = guiStorage;
        this.roleService = roleService;
        this.rightService = rightService;
    }

    public SystemRoleManagementService getRoleService() {
        return roleService;
    }

    public SystemRightService getRightService() {
        return rightService;
    }
}
