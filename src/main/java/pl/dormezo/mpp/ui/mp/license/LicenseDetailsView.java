/*
 * Panel with one accordion section showing the presenter's current license details, plus a button
 * that generates a license code and opens it in a LicenseCodeWindow. The constructor only stores
 * the presenter. The content is built by initView, which the presenter calls on every show, so
 * each call replaces the whole content with a fresh layout for the license loaded at that moment.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.util.ui.AccordionSection;

class LicenseDetailsView extends AbstractPanelView {

  private transient LicenseDetailsPresenter detailsPresenter;

  private VerticalLayout mainLayout;
  private AccordionSection detailsSection;

  private Button generateLicenseCodeButton;

  LicenseDetailsView(LicenseDetailsPresenter presenter) {
    this.detailsPresenter = presenter;
  }

  void initView() {
    setSizeFull();

    mainLayout = new VerticalLayout();
    detailsSection = createDetailsSection();
    mainLayout.addComponent(detailsSection);
    // The section takes all spare vertical space of the full-size layout.
    mainLayout.setExpandRatio(detailsSection, 1);
    mainLayout.setStyleName("background");
    mainLayout.setSizeFull();

    setContent(mainLayout);
  }

  private AccordionSection createDetailsSection() {
    AccordionSection detailsSection = Sections.newSectionWithBody(LicenseLayoutUtils.createDetailsLayout(detailsPresenter.getLicense()), Messages.message("license.details.body.caption"));
    generateLicenseCodeButton = createGenerateLicenseCodeButton();
    detailsSection.addSectionButton(generateLicenseCodeButton);
    return detailsSection;
  }

  private Button createGenerateLicenseCodeButton() {
    Button button = Buttons.basicButton(Messages.message("license.details.generate.license.code"));
    button.addClickListener(event -> licenseCodeButtonAction());
    return button;
  }

  private void licenseCodeButtonAction() {
    // A code is requested on each click from the presenter's stored license id, and each click
    // opens a new window.
    String licenseCode = detailsPresenter.generateLicenseCode();
    UI.getCurrent().addWindow(new LicenseCodeWindow(licenseCode));
  }


}
