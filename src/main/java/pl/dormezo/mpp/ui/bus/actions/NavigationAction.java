package pl.dormezo.mpp.ui.bus.actions;

/**
 * Action run instead of replaying a history entry when going back.
 */
public interface NavigationAction {

    void process();
}
