package pl.dormezo.mpp.ui.administration.superpack.imports;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.superpack.imports.ServiceProviderImpl;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.bus.EventBus;

/**
 * GUI service provider without GUI services - the GUI getters return null.
 */
@Service
@Qualifier(value = "guiServiceProvider")
public class GuiServiceProviderImpl extends ServiceProviderImpl implements GuiServiceProvider {
    /**
     * @return always null
     */
    @Override
    public EventBus getEventBus() {
        return null;
    }

    /**
     * Also always null, so callers must null-check, as GuiPackNodes does for the event bus.
     */
    @Override
    public GuiStorage getGuiStorage() {
        return null;
    }
}
