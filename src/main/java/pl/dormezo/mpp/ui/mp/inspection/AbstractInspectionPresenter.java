/*
 * Base for inspection presenters: it keeps the Sonar service and event bus given to its
 * constructor for subclasses to use. Showing a view leaves the tree path unchanged.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

public abstract class AbstractInspectionPresenter implements ShowablePresenter {

  protected final SonarService sonarService;
  protected final EventBus eventBus;

  @Override
  public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
    return UpdateTreeParameters.createUnchangedPath();
  }

  public AbstractInspectionPresenter(SonarService sonarService, EventBus eventBus) {
    this.sonarService = sonarService;
    this.eventBus = eventBus;
  }
}
