package pl.dormezo.mpp.ui;

import com.vaadin.ui.Component;

/**
 * The UI whose whole content UIUtils swaps.
 */
public interface UIView {

    void setMainContent(Component newComponent);

    Component getMainContent();
}
