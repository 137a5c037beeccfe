/*
 * UI-scoped presenter for the "/regionMyView" screen, which shows the current user's region
 * versions. showView checks the read right for the current profile. Without that right it warns
 * the user, marks the navigation as forbidden and builds no view; with it, it creates the view and
 * sets it as the main content. selectVersion refreshes the view, so it works only after showView
 * has created one.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable(value = "/regionMyView")
public class RegionMyViewPresenter extends AbstractRegionPresenter {

    private RegionMyViewView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        // On denial it returns before creating a view, so view keeps its earlier value.
        if(accessService.isNoReadRight(getCurrentProfileCode())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return ;
        }
        this.view = new RegionMyViewView(this);
        UIUtils.setMainContent(this.view);
    }

    List<RegionMyViewDto> getRegionMyViewList() {
        return regionService.getAllRegionsMyView(getCurrentProfileCode());
    }

    /**
     * The steps run in this order: store the choice, reload the user's view cache, refresh the
     * view, then fire the change event with source "myViewWindow".
     */
    void selectVersion(RegionVersionDto bean) {
        log.debug("switching user region to: {}", bean);
        regionService.selectVersion(bean);
        regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
        log.debug("user region switched");

        view.refresh();

        eventBus.fireEvent(Event.newRegionVersionChanged("myViewWindow"));
    }

    /**
     * Does not refresh the view itself; RegionMyViewView.resetToSystemVersion refreshes after
     * calling this.
     */
    void resetToSystemVersion() {
        regionService.resetToSystemVersionForCurrentUser();
        eventBus.fireEvent(Event.newRegionVersionChanged("myView"));
    }

    boolean isNotSystemVersion() {
        return regionService.isNotSystemVersionForCurrentUser(getCurrentProfileCode());
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Fires back only when the event bus reports that back navigation is possible; otherwise it
     * does nothing.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }
}
