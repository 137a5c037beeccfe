/*
 * Holds the selected profile code for one Vaadin UI: the UI scope gives each browser window or tab
 * its own instance, and the code stays null until it is set.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.spring.annotation.UIScope;

import org.springframework.stereotype.Component;

@UIScope
@Component
public class GuiStorageImpl implements GuiStorage {

    private String currentProfileCode;

    @Override
    public String getCurrentProfileCode() {
        return currentProfileCode;
    }

    @Override
    public void setCurrentProfileCode(String currentProfileCode) {
        this.currentProfileCode = currentProfileCode;
    }

}
