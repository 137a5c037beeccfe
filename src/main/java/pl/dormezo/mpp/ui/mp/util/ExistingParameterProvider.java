/*
 * Tells a UI whether a parameter with the given name exists for the current profile, and which
 * region version it belongs to. One instance exists per Vaadin UI. It mirrors the function
 * provider: a direct lookup and an any-region lookup run inside a bound work session. The results
 * are merged into an ExistenceStatus, and a missing version is resolved through RegionService from
 * the parameter's region code.
 */
package pl.dormezo.mpp.ui.mp.util;

import com.vaadin.spring.annotation.UIScope;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.ui.GuiStorage;

@UIScope
@Component
public class ExistingParameterProvider implements ExistingGroupElementProvider {

    private final WorkSessionBinder workSessionBinder;
    private final PerspectiveProvider perspectiveProvider;
    private final RegionService regionService;
    private final GuiStorage guiStorage;

    @Override
    public ExistenceStatus getStatus(String paramName) {
        return getExistingElement(paramName);
    }

    /**
     * Public, so callers can use it directly; getStatus delegates here unchanged.
     */
    public ExistenceStatus getExistingElement(String elementName) {

        // The RegionService call made during status building also runs while this session is
        // bound.
        return workSessionBinder.computeWithBoundSession(false, () -> {
            ParameterDto myFunction = perspectiveProvider.getParameter(elementName, guiStorage.getCurrentProfileCode());
            ParameterDto allRegionFunction = perspectiveProvider.getParameterInAnyRegion(elementName, true, guiStorage.getCurrentProfileCode());

            return createExistenceStatus(myFunction, allRegionFunction);
        });
    }

    private ExistenceStatus createExistenceStatus(ParameterDto myParameter, ParameterDto allRegionParameter) {
        boolean exists = statusExists(myParameter, allRegionParameter);

        ExistenceStatus status = new ExistenceStatus(exists);
        // The direct lookup's version wins; otherwise the any-region parameter supplies a version
        // only if it has one itself. If neither has a version, exists may be true with a null
        // region version.
        if (isParameterExistAndContainRegionVersion(myParameter)) {
            status.setRegionVersion(myParameter.getRegionVersion());
        } else if (isParameterExistAndContainRegionVersion(allRegionParameter)) {
            // Unlike the function provider, the region code is read from the nested region object,
            // so getRegion must be non-null here.
            String regionCode = allRegionParameter.getRegion().getCode();

            RegionVersionDto regionVersionDto = regionService.findVersionForCurrentProfileBy(regionCode, guiStorage.getCurrentProfileCode());
            status.setRegionVersion(regionVersionDto);
        }
        return status;
    }


    private boolean statusExists(ParameterDto myParameter, ParameterDto allRegionParameter) {
        return myParameter != null || allRegionParameter != null;
    }

    private boolean isParameterExistAndContainRegionVersion(ParameterDto myParameter) {
        return myParameter != null && myParameter.getRegionVersion() != null;
    }

    public ExistingParameterProvider(WorkSessionBinder workSessionBinder, PerspectiveProvider perspectiveProvider, RegionService regionService, GuiStorage guiStorage) {
        this.workSessionBinder = workSessionBinder;
        this.perspectiveProvider = perspectiveProvider;
        this.regionService = regionService;
        this.guiStorage = guiStorage;
    }

}
