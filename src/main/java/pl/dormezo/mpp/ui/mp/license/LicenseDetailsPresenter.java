/*
 * Shows one license's details. showView reuses a single LicenseDetailsView and, when the show
 * parameters carry an OpenElementDto, loads the license by its selected element id. It then
 * rebuilds the view, which reads the license back through getLicense. generateLicenseCode uses the
 * id of that stored license, so it needs showView to have loaded one first.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

@SpringComponent
@UIScope
@Navigateable("/licenses/license")
public class LicenseDetailsPresenter implements ShowablePresenter {

  private final LicenseManager licenseManager;
  private LicenseDetailsView detailsView;

  private LicenseDto license;

  @Autowired
  public LicenseDetailsPresenter(LicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  @Override
  public void showView(final ShowEventParameters parameters) {
    if (detailsView == null) {
      detailsView = new LicenseDetailsView(this);
    }
    UIUtils.setMainContent(detailsView);
    // For any other parameter the license from the previous show is kept, and the view is rebuilt
    // from it.
    if (parameters.getOther() instanceof OpenElementDto) {
      OpenElementDto openElementDto = (OpenElementDto) parameters.getOther();
      license = getLicense(openElementDto.getSelectedElementId());
    }
    // Must run after the license is set, because building the details section reads getLicense.
    detailsView.initView();

  }

  private LicenseDto getLicense(int licenseId) {
    return licenseManager.get(licenseId);
  }

  String generateLicenseCode() {
    return licenseManager.generateLicenseCode(license.getId());
  }

  @Override
  public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
    return UpdateTreeParameters.createUnchangedPath();
  }

  public LicenseDto getLicense() {
    return license;
  }
}
