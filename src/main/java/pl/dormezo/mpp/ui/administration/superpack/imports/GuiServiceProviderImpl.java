package pl.dormezo.mpp.ui.administration.superpack.imports;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.superpack.imports.ServiceProviderImpl;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.bus.EventBus;

/**
 * GUI service provider without a UI (REST import): no event bus, and the profile is the caller's own.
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
     * The caller's preferred profile; SetProfileStepExecutor updates that preference itself.
     */
    @Override
    public GuiStorage getGuiStorage() {
        return new GuiStorage() {
            public String getCurrentProfileCode() {
                return LoginHelper.getCurrentProfileCode();
            }

            public void setCurrentProfileCode(String currentProfileCode) {
            }
        };
    }
}
