/*
 * Backs the license list screen. showView creates the list view once and refreshes it on later
 * shows. getDataProvider maps each license from LicenseManager to a LicenseListingDto. The
 * navigation methods fire show events for the details and add screens. deleteLicenses deletes
 * through LicenseManager and then refreshes listView, so it relies on an earlier showView having
 * created that view.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.utils.DateUtil;

@SpringComponent
@UIScope
@Navigateable("/licenses")
public class LicenseListPresenter implements ShowablePresenter {

  private static final Logger log = LoggerFactory.getLogger(LicenseListPresenter.class);

  private final LicenseManager licenseManager;
  private final EventBus eventBus;

  private LicenseListView listView;

  @Autowired
  public LicenseListPresenter(LicenseManager licenseManager, EventBus eventBus) {
    this.licenseManager = licenseManager;
    this.eventBus = eventBus;
  }

  @Override
  public void showView(final ShowEventParameters parameters) {
    if (listView == null) {
      this.listView = new LicenseListView(this);
    } else {
      // Later shows reuse the same view and call refresh on it instead of building a new one.
      this.listView.refresh();
    }
    UIUtils.setMainContent(listView);
    // Filters are cleared only when the event names a presenter class and is marked as coming from
    // the menu; returning here after save or cancel leaves them as they were.
    if (isFireFromMenu(parameters)) {
      this.listView.clearFilters();
    }
  }

  private boolean isFireFromMenu(final ShowEventParameters parameters) {
    return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
  }

  @Override
  public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
    return UpdateTreeParameters.createUnchangedPath();
  }

  ListDataProvider<LicenseListView.LicenseListingDto> getDataProvider() {
    // Each call builds a new in-memory provider from a fresh getAll, copying fields one by one and
    // turning the Date fields into LocalDate.
    return new ListDataProvider<>(licenseManager.getAll().stream().map(license -> {
      LicenseListView.LicenseListingDto dto = new LicenseListView.LicenseListingDto();
      dto.setId(license.getId());
      dto.setLicensee(license.getLicensee());
      dto.setLicenseNumber(license.getLicenseNumber());
      dto.setPermittedCpuCores(license.getPermittedCpuCores());
      dto.setSpecialConditions(license.getSpecialConditions());
      dto.setValidFrom(convertToLocalDate(license.getValidFrom()));
      dto.setValidTo(convertToLocalDate(license.getValidTo()));
      return dto;
    }).collect(Collectors.toList()));
  }

  private LocalDate convertToLocalDate(Date date) {
    // A missing validFrom or validTo stays null instead of being passed to DateUtil.
    return date == null ? null : DateUtil.convertToLocalDate(date);
  }

  void showLicense(String licenseNumber, int licenseId) {
    log.debug("showing details of license number:{}", licenseNumber);
    // The details presenter loads the license by this OpenElementDto's selected element id.
    eventBus.fireEvent(Event.newShowEvent(LicenseDetailsPresenter.class, new OpenElementDto(licenseId, licenseNumber, licenseId)));
  }

  void addNewLicense() {
    log.debug("adding new license");
    eventBus.fireEvent(Event.newShowEvent(LicenseAddPresenter.class));
  }

  void deleteLicenses(Collection<Integer> licensesIds) {
    // The guard skips building the debug call when debug logging is off.
    if (log.isDebugEnabled()) {
      log.debug("removing licenses with ids:{}", licensesIds);
    }
    licenseManager.delete(licensesIds);
    // Reloads the view so that deleted licenses leave the list.
    listView.refresh();
  }

}
