package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureService;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureServiceImpl;
import pl.dormezo.mpp.domain.license.LicenseExtractor;
import pl.dormezo.mpp.domain.license.MalformedLicenseException;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Presenter for "/licenses/add". Each show builds a new view, so text typed on an earlier visit is
 * gone.
 */
@UIScope
@SpringComponent
@Navigateable("/licenses/add")
public class LicenseAddPresenter implements ShowablePresenter {

  private static final Logger log = LoggerFactory.getLogger(LicenseAddPresenter.class);

  private final LicenseManager licenseManager;
  private final EventBus eventBus;
  private LicenseSignatureService signatureService;
  private LicenseExtractor licenseExtractor;

  private LicenseAddView addView;

  @Autowired
  public LicenseAddPresenter(LicenseManager licenseManager, EventBus eventBus) {
    this.licenseManager = licenseManager;
    this.eventBus = eventBus;
    signatureService = new LicenseSignatureServiceImpl();
    licenseExtractor = new LicenseExtractor();
  }

  @Override
  public void showView(final ShowEventParameters parameters) {
    // A new view replaces any earlier one, so its text area and save button always start empty and
    // disabled.
    this.addView = new LicenseAddView(this);
    UIUtils.setMainContent(addView);
  }

  @Override
  public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
    return UpdateTreeParameters.createUnchangedPath();
  }

  /**
   * Returns null when the key is not well formed. Callers must treat null as "not a license". Only
   * MalformedLicenseException is caught here; any other failure propagates.
   */
  HyperonLicenseDto extractLicenseFromKey(String key) {
    HyperonLicenseDto license = null;
    try {
      license = licenseExtractor.extract(key);
    } catch (MalformedLicenseException e) {
      log.debug(
          "key:{} is not well formed, it should contain {} and {} lines",
          key,
          "---- BEGIN LICENSE ----",
          "---- END LICENSE ----");
    }
    return license;
  }

  boolean verify(HyperonLicenseDto license) {
    return signatureService.verify(license);
  }

  /**
   * Saves first, then opens the list with the saved license as the show parameter.
   */
  void saveLicense(String licenseKey) {
    HyperonLicenseDto savedLicense = licenseManager.save(licenseKey);

    eventBus.fireEvent(Event.newShowEvent(LicenseListPresenter.class, savedLicense));
  }

  void cancelAddNewLicense() {
    eventBus.fireEvent(Event.newShowEvent(LicenseListPresenter.class));
  }
}
