/*
 * Shows the list of system rights and opens a right's details by firing a show event addressed to
 * the details presenter, with the chosen dto attached. Being UI-scoped, it keeps one list view per
 * UI: a show fired from the menu builds a fresh view, and any other show reuses the existing view
 * and reloads its grid.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@SpringComponent
@UIScope
@Navigateable("/rights")
public class SystemRightListPresenter extends AbstractSystemRightListPresenter {

    /**
     * Null until the first showView in this UI.
     */
    private SystemRightListView listView;

    public SystemRightListPresenter(EventBus eventBus, SystemRightService rightService) {
        super(eventBus, rightService);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        if (parameters.isFireFromMenu() || listView == null) {
            listView = new SystemRightListView(this);
        } else {
            // Any other show event refreshes the view that already exists in this UI.
            listView.refreshGrid();
        }
        UIUtils.setMainContent(listView);
    }

    public List<SystemRightDto> getRights() {
        return rightService.getRights();
    }

    void editRight(SystemRightDto dto) {
        // The dto is sent with the show event, and the details presenter's showView opens it as an
        // existing right.
        eventBus.fireEvent(Event.newShowEvent(SystemRightDetailsPresenter.class, dto));
    }

}
