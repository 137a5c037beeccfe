package pl.dormezo.mpp.ui.administration.superpack.imports;

import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.bus.EventBus;

/**
 * {@link ServiceProvider} that also gives access to GUI services.
 */
public interface GuiServiceProvider extends ServiceProvider {

    /**
     * @return {@link EventBus}
     */
    EventBus getEventBus();

    /**
     * @return {@link GuiStorage}
     */
    GuiStorage getGuiStorage();
}
