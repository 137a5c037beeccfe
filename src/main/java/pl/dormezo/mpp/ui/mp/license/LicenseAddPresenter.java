/*
 * Drives the add-license screen. showView builds a fresh LicenseAddView and puts it in the main
 * content area. While the user edits a key, the view calls verify. saveLicense or
 * cancelAddNewLicense end the flow by firing a show event for LicenseListPresenter on the event
 * bus. The presenter holds only the current view, replaced on every show, and hands verification
 * to LicenseService and storage to LicenseManager.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@UIScope
@SpringComponent
@Navigateable("/licenses/add")
public class LicenseAddPresenter implements ShowablePresenter {

  private static final Logger log = LoggerFactory.getLogger(LicenseAddPresenter.class);

  private final LicenseManager licenseManager;
  private final EventBus eventBus;
  private final LicenseService licenseService;

  private LicenseAddView addView;

  @Autowired
  public LicenseAddPresenter(LicenseManager licenseManager, EventBus eventBus, LicenseService licenseService) {
    this.licenseManager = licenseManager;
    this.eventBus = eventBus;
    this.licenseService = licenseService;
  }

  @Override
  public void showView(final ShowEventParameters parameters) {
    // A new view is built on every show, so the text area starts empty and save starts disabled
    // each time the screen opens.
    this.addView = new LicenseAddView(this);
    UIUtils.setMainContent(addView);
  }

  @Override
  public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
    // Opening this screen leaves the navigation tree path unchanged.
    return UpdateTreeParameters.createUnchangedPath();
  }

  /**
   * Returns the license of the key, or null when the key is not well formed (it should contain the
   * ---- BEGIN LICENSE ---- and ---- END LICENSE ---- lines), its signature cannot be verified or
   * it has expired. Callers must treat null as "not a valid license".
   */
  LicenseDto verify(String key) {
    try {
      return licenseService.verify(VerifyLicenseRequestDto.builder().encodedLicense(key).build()).getLicenseDto();
    } catch (OblevikRuntimeException | LicenseNotValidException e) {
      log.debug("key:{} not verified: {}", key, e.getMessage());
      return null;
    }
  }

  void saveLicense(String licenseKey) {
    LicenseDto savedLicense = licenseManager.save(licenseKey);

    // The saved license travels as the show event's extra parameter, so the list screen receives
    // what was just stored.
    eventBus.fireEvent(Event.newShowEvent(LicenseListPresenter.class, savedLicense));
  }

  void cancelAddNewLicense() {
    eventBus.fireEvent(Event.newShowEvent(LicenseListPresenter.class));
  }
}
