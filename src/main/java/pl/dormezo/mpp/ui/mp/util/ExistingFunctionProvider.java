/*
 * Tells a UI whether a function with the given name exists for the current profile, and which
 * region version it belongs to. One instance exists per Vaadin UI. It makes two
 * PerspectiveProvider lookups, a direct one and one across any region. It then merges them into an
 * ExistenceStatus, using RegionService only when the region version has to be resolved from the
 * other lookup's region code.
 */
package pl.dormezo.mpp.ui.mp.util;

import com.vaadin.spring.annotation.UIScope;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.ui.GuiStorage;

@UIScope
@Component
public class ExistingFunctionProvider implements ExistingGroupElementProvider {

    private final WorkSessionBinder workSessionBinder;
    private final PerspectiveProvider perspectiveProvider;
    private final RegionService regionService;
    private final GuiStorage guiStorage;

    @Override
    public ExistenceStatus getStatus(String functionName) {
        return getExistingElement(functionName);
    }

    private ExistenceStatus getExistingElement(String functionName) {
        // Both lookups and the status building run inside one bound work session, so the
        // RegionService call in createExistenceStatus also happens while the session is bound.
        return workSessionBinder.computeWithBoundSession(false, () -> {
            FunctionDto myFunction = perspectiveProvider.getFunction(functionName, guiStorage.getCurrentProfileCode());
            FunctionDto allRegionFunction = perspectiveProvider.getFunctionInAnyRegion(functionName, true, guiStorage.getCurrentProfileCode());

            return createExistenceStatus(myFunction, allRegionFunction);
        });
    }

    private ExistenceStatus createExistenceStatus(FunctionDto myFunction, FunctionDto allRegionFunction) {
        boolean exists = statusExists(myFunction, allRegionFunction);

        ExistenceStatus status = new ExistenceStatus(exists);
        // The direct lookup's region version takes precedence. The any-region result is used only
        // when the direct one is null or has no version, and then its region code is mapped to the
        // version for the current profile. If neither has a version, the status carries none even
        // though exists may be true.
        if (isFunctionExistAndContainRegionVersion(myFunction)) {
            status.setRegionVersion(myFunction.getRegionVersion());
        } else if (isFunctionExistAndContainRegionVersion(allRegionFunction)) {
            status.setRegionVersion(regionService.findVersionForCurrentProfileBy(allRegionFunction.getRegionCode(), guiStorage.getCurrentProfileCode()));
        }
        return status;
    }

    private boolean statusExists(FunctionDto myFunction, FunctionDto allRegionFunction) {
        // The element counts as existing if either lookup returned a function.
        return myFunction != null || allRegionFunction != null;
    }

    private boolean isFunctionExistAndContainRegionVersion(FunctionDto myFunction) {
        return myFunction != null && myFunction.getRegionVersion() != null;
    }

    public ExistingFunctionProvider(WorkSessionBinder workSessionBinder, PerspectiveProvider perspectiveProvider, RegionService regionService, GuiStorage guiStorage) {
        this.workSessionBinder = workSessionBinder;
        this.perspectiveProvider = perspectiveProvider;
        this.regionService = regionService;
        this.guiStorage = guiStorage;
    }
}
