package pl.dormezo.mpp.ui;

import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Presenter that NavigationController can show on a SHOW event.
 */
public interface ShowablePresenter {

    void showView(ShowEventParameters parameters);

    UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters);
}
