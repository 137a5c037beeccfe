/*
 * Base for the start-screen presenters, giving their views the injected event bus, the build
 * version label and two colour strings read from configuration. Subclasses supply the showing
 * logic that ShowablePresenter requires.
 */
package pl.dormezo.mpp.ui.layout.login;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

public abstract class AbstractStartPresenter implements ShowablePresenter {

    @Autowired
    protected EventBus eventBus;

    @Autowired
    protected BuildVersionLabel applicationVersion;

    /**
     * When the property is absent Spring injects the default after the colon; the view still
     * checks for a blank or literal "null" value before using either colour.
     */
    @Value("${mpp.gui.header.color:#a1c7e5}")
    private String headerColor;

    @Value("${mpp.gui.text.color:#7f8c8d}")
    private String textColor;

    public EventBus getEventBus() {
        return eventBus;
    }

    public BuildVersionLabel getApplicationVersion() {
        return applicationVersion;
    }

    public String getHeaderColor() {
        return headerColor;
    }

    public String getTextColor() {
        return textColor;
    }
}
