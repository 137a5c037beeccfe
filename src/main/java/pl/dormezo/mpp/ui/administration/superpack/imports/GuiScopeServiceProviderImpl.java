/*
 * Spring bean with one instance per Vaadin UI. It adds that UI's injected event bus and GUI
 * storage to the import services of ServiceProviderImpl, so GUI imports can fire events and read
 * that UI's current profile.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.mpp.superpack.imports.ServiceProviderImpl;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.bus.EventBus;

@SpringComponent
@Qualifier(value = "guiScopeServiceProvider")
@UIScope
public class GuiScopeServiceProviderImpl extends ServiceProviderImpl implements GuiServiceProvider {

    @Autowired
    private EventBus eventBus;

    @Autowired
    private GuiStorage guiStorage;

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public GuiStorage getGuiStorage() {
        return guiStorage;
    }
}
