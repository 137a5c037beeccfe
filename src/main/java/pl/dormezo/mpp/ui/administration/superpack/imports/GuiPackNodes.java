/*
 * Pack nodes that run the base superpack import, tell the GUI that data changed, and build their
 * steps through the GUI step factory so that steps can use GUI services.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.superpack.imports.steps.StepFactory;
import pl.dormezo.mpp.ui.administration.superpack.imports.step.GuiStepFactoryImpl;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

public class GuiPackNodes extends PackNodes {
    GuiPackNodes(ProgressListener progressListener, IntegerProgressListener detailProgressListener,
                 GuiServiceProvider serviceProvider, String uploadedFile, String currentProfileCode) {
        super(progressListener, detailProgressListener, serviceProvider, uploadedFile, currentProfileCode);
    }

    @Override
    public void execute(SuperpackFile superFile) {
        // The event below is fired only after the whole base import has finished, and only when
        // the inherited statusToRefresh flag is set.
        super.execute(superFile);

        if (statusToRefresh) {
            EventBus eventBus = ((GuiServiceProvider) serviceProvider).getEventBus();
            // The bus is null when the provider has no UI, as GuiServiceProviderImpl always
            // returns null; in that case no event is fired and the import still completes.
            if (eventBus != null) {
                //TODO: What should be used as a region?
                eventBus.fireEvent(Event.newRegionVersionChanged("superPack"));
            }
        }
    }

    /**
     * The GUI factory receives the provider, both progress listeners and these nodes themselves.
     */
    @Override
    protected StepFactory createStepFactory() {
        // Overridden to return the GUI step factory
        return new GuiStepFactoryImpl((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener, this);
    }
}
