/*
 * Opens the details view for one right and carries out its save and delete, using the event bus's
 * back navigation to leave the view. showView takes the right from the show event's extra payload
 * or, without one, a blank right to be created. Delete goes back whenever back navigation is
 * possible, save only for a bean without an id. Role lists and the code uniqueness check are
 * delegated to the services.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable("/rights/rightDetails")
public class SystemRightDetailsPresenter extends AbstractSystemRightListPresenter {

    private final SystemRoleManagementService roleService;

    @Autowired
    public SystemRightDetailsPresenter(EventBus eventBus, SystemRightService rightService,
            SystemRoleManagementService roleService) {
        super(eventBus, rightService);
        this.roleService = roleService;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // With no payload a new SystemRightDto is used, and the view treats it as a new right with
        // edit mode on.
        SystemRightDto systemRightDto = ObjectUtils.defaultIfNull((SystemRightDto) parameters.getOther(), new SystemRightDto());
        SystemRightDetailsView view = new SystemRightDetailsView(this, systemRightDto);
        UIUtils.setMainContent(view);
    }

    public void remove(Integer rightId) {
        rightService.delete(rightId);
        // The right is deleted first and the view left next; the confirmation appears after the
        // navigation.
        processBack();
        Notification.show(Messages.message("settings.right.delete.confirmation"));
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    public void processBack() {
        // When there is no back history this does nothing and the current view stays.
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    public void save(SystemRightDto bean, Set<SystemRole> primaryRole) {
        rightService.save(bean, primaryRole);
        Notification.show(Messages.message("settings.right.save.confirmation"));
        // The id is read after the service call, so only a bean whose id is still null at that
        // point leads back.
        if (bean.getId() == null) {
            processBack();
        }
    }

    List<SystemRole> getAllRoles() {
        return roleService.getRoles();
    }

    /**
     * idToSkip excludes the right being edited, so its own code is not reported as used; for a new
     * right it is null.
     */
    boolean isCodeUsed(String code, Integer idToSkip) {
        return rightService.isCodeUsed(code, idToSkip);
    }

}
