/*
 * Spring UI-scoped presenter reached through the "/superpack" route. Each showView opens a new
 * SuperpackImportWindow; the window gets the qualified service provider, the global event bus and
 * the current profile code read from GuiStorage at that moment. No tree update is requested.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.UI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.imports.SuperpackImportWindow;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/superpack")
public class SuperpackImportPresenter implements ShowablePresenter {
    /**
     * The bean named guiScopeServiceProvider is injected through the constructor qualifier.
     */
    private final GuiServiceProvider guiServiceProvider;
    private final EventBusGlobal eventBusGlobal;
    private final GuiStorage guiStorage;

    /**
     * Instantiates a new Superpack import presenter.
     *
     * @param guiServiceProvider the gui service provider
     * @param eventBusGlobal     the event bus global
     * @param guiStorage         the gui storage
     */
    @Autowired
    public SuperpackImportPresenter(@Qualifier("guiScopeServiceProvider") GuiServiceProvider guiServiceProvider,
                                    EventBusGlobal eventBusGlobal, GuiStorage guiStorage) {
        this.guiServiceProvider = guiServiceProvider;
        this.eventBusGlobal = eventBusGlobal;
        this.guiStorage = guiStorage;
    }

    @Override
    public void showView(ShowEventParameters showEventParameters) {
        // The profile code is read on each show, so every window uses the code current when it
        // opens.
        SuperpackImportWindow progressWindow = new SuperpackImportWindow(guiServiceProvider, eventBusGlobal, guiStorage.getCurrentProfileCode());
        UI.getCurrent().addWindow(progressWindow);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters showEventParameters) {
        // Returns null, so showing this view supplies no tree update parameters.
        return null;
    }
}
