/*
 * Presenter for the region schedule view, reached by navigating to the schedule path. showView
 * checks read rights before it builds the view. The other methods pass schedule and version
 * requests to the region service. Changes from deleting a schedule or resetting the system version
 * are announced on the event bus.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.region.AbstractRegionPresenter;

@UIScope
@SpringComponent
@Navigateable("/regionSchedule")
public class RegionSchedulePresenter extends AbstractRegionPresenter {

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without read rights, the user gets a warning and navigation is marked forbidden, and the
        // method returns before any view is created.
        if (accessService.isNoReadRight(getCurrentProfileCode())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }

        // A new view is built on each successful show and set as the main content.
        RegionScheduleView view = new RegionScheduleView(this);
        UIUtils.setMainContent(view);
    }

    List<RegionVersionScheduleDto> getRegionSchedule(int regionId) {
        return regionService.getRegionSchedule(regionId);
    }

    public RegionService getService() {
        return regionService;
    }

    List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionId, Integer versionToOmmit) {
        // A null version to omit means no exclusion, so the full version list is returned.
        if (versionToOmmit == null) {
            return regionService.getRegionVersion(regionId);
        } else {
            return regionService.getRegionVersionListWithoutOne(regionId, versionToOmmit);
        }
    }

    void deleteSchedule(Integer id, int regionId) {
        regionService.deleteSchedule(id, regionId);
        // The event is fired after the service call, so listeners that refresh their data see the
        // deletion.
        eventBus.fireEvent(Event.newRegionVersionChanged("scheduleDelete"));
        Notification.show(Messages.message("region.schedule.deleteConfirmation"));
    }

    void resetSystemVersion(Integer regionId) {
        regionService.resetSystemVersion(regionId);
        // Announces the version change on the bus with its own tag, and shows no notification,
        // unlike deleteSchedule.
        eventBus.fireEvent(Event.newRegionVersionChanged("scheduleAdd"));
    }

    boolean isActiveVersion(RegionVersionScheduleDto scheduleDto) {
        // Each call looks the version up by its id through the service, rather than using a flag
        // stored on the schedule DTO.
        return regionService.findVersionById(scheduleDto.getRegionVersionId()).isActive();
    }
}
