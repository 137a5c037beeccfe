/*
 * Base class for the rights presenters: it holds the event bus and right service that subclasses
 * use and, for any show parameters, reports an unchanged tree path.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public abstract class AbstractSystemRightListPresenter implements ShowablePresenter {

    protected final EventBus eventBus;
    protected final SystemRightService rightService;

    protected AbstractSystemRightListPresenter(EventBus eventBus, SystemRightService rightService) {
        this.eventBus = eventBus;
        this.rightService = rightService;
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }
}
