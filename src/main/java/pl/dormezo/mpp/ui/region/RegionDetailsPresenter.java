/*
 * Drives the region detail screen, shown either for an existing region passed with the show event
 * or for a blank one. Its methods back the view created in showView, which receives this
 * presenter: saving, lookup by code, version state checks, per-version counts and version removal.
 * Removal goes through GUIVerRemovingController, which refreshes the current view afterwards.
 * Collaborators beyond the base class's field-injected services arrive through the constructor.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import io.oblevik.runtime.function.FunctionType;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

@UIScope
@SpringComponent
@Navigateable("/regions/regionDetail")
public class RegionDetailsPresenter extends AbstractRegionPresenter {
    private final MppFacade mppFacade;
    private final WorkSessionService workSessionService;
    private final ParameterManager parameterManager;
    private final FunctionManager functionManager;
    private final EventBusGlobal eventBusGlobal;
    /**
     * Set by each showView; removeVersion's refresh callback uses whichever view was shown last,
     * so showView must have run first.
     */
    private RegionDetailsView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        RegionDto bean;
        // No payload means a new region, so an empty RegionDto backs the form.
        if (parameters.getOther() != null) {
            bean = (RegionDto) parameters.getOther();
        } else {
            bean = new RegionDto();
        }
        view = new RegionDetailsView(this, bean);
        UIUtils.setMainContent(view);
    }

    public void save(RegionDto bean) {
        log.debug("enter save: {}", bean);
        regionService.save(bean, getCurrentProfileCode());
        // Reload after saving so the version cache reflects the new or changed region.
        regionVersionService.reloadVersionCache();
        Notification.show(Messages.message("region.newRegion.confirmation"));
    }

    RegionDto findByCode(String code) {
        return regionService.getByCode(code, getCurrentProfileCode());
    }

    public void reload(RegionDto bean) {
        // A bean with an id has been saved, so its details are shown again; an unsaved bean has
        // nothing to reload, and the list is shown instead.
        if (bean.getId() != null) {
            eventBus.fireEvent(Event.newShowEvent(RegionDetailsPresenter.class, bean));
        } else {
            eventBus.fireEvent(Event.newShowEvent(RegionListPresenter.class));
        }
    }

    void removeVersion(Integer id) {
        log.debug("enter removeVersion, id={}", id);
        regionService.removeVersionBy(id, getCurrentProfileCode(), new GUIVerRemovingController( () ->
                view.refresh()
        ));
    }

    boolean isActiveSession() {
        return workSessionService.isActiveSession();
    }

    boolean isNotActive(RegionVersionDto dto) {
        // True only when the DTO is not flagged active and the service also reports the version as
        // not active.
        return !dto.isActive() && regionService.isNotActiveVersion(dto.getId());
    }

    long countObjectsByVersionId(Integer id) {
        return regionService.countObjectsInVersion(id);
    }

    long countParametersByVersionId(String regionCode, String regionVersionNumber) {
        return parameterManager.countInVersion(getCurrentProfileCode(), regionCode, regionVersionNumber);
    }

    long countFunctionByVersionId(String regionCode, String regionVersionNumber) {
        // Only standard function types are counted.
        return functionManager.countInVersion(getCurrentProfileCode(), regionCode, regionVersionNumber, FunctionType.standardFunctions());
    }

    boolean isRegionUsed(Integer regionId) {
        return regionService.isRegionUsed(regionId, getCurrentProfileCode());
    }

    boolean isOnlyOneVersionForRegion(RegionDto bean) {
        List<RegionVersionDto> regionVersionList = regionService.getRegionVersion(bean.getId());
        // True only for exactly one version; none or several give false.
        return regionVersionList.size() == 1;
    }

    void refreshWorkSession() {
        // Signals a work-session element change on the global bus.
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    public RegionDetailsPresenter(MppFacade mppFacade, WorkSessionService workSessionService, ParameterManager parameterManager, FunctionManager functionManager, EventBusGlobal eventBusGlobal) {
        this.mppFacade = mppFacade;
        this.workSessionService = workSessionService;
        this.parameterManager = parameterManager;
        this.functionManager = functionManager;
        this.eventBusGlobal = eventBusGlobal;
    }

    public MppFacade getMppFacade() {
        return mppFacade;
    }
}
