/*
 * Form for pasting a license key: a full-width text area, a details block shown once the key
 * verifies, and save and cancel panel buttons. Every change of the text area value goes through
 * licenceTextChangeEvent. An empty value removes the details and disables save. Any other value is
 * passed to the presenter's verify: a non-null license shows the details and enables save, and
 * null shows an error notification and disables save. Save hands the current text to saveLicense
 * and cancel calls cancelAddNewLicense.
 */
package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.data.HasValue;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;

class LicenseAddView extends AbstractPanelView {

  private static final long serialVersionUID = -139426418037350999L;
  /**
   * Transient, so the presenter is left out when the view is serialized.
   */
  private transient LicenseAddPresenter addPresenter;

  private VerticalLayout mainLayout;

  private TextArea licenseKeyTextArea;
  private GridLayout detailsLayout;

  private Button saveButton;
  private Button cancelButton;

  LicenseAddView(LicenseAddPresenter addPresenter) {
    super(Messages.message("license.add.body.caption"));
    this.addPresenter = addPresenter;
    initView();
  }

  private void initView() {
    setWidth(100, Sizeable.Unit.PERCENTAGE);
    // The text area's listener uses saveButton, which is only assigned in addButtons; this is fine
    // because the listener fires on value changes, which happen only after the constructor has
    // finished.
    mainLayout = createSectionLayout();
    addButtons();
    addComponent(mainLayout);
  }

  private void addButtons() {
    saveButton = createSaveButton();
    cancelButton = createCancelButton();
    addButton(saveButton);
    addButton(cancelButton);
    buildButtons();
  }

  private Button createSaveButton() {
    // The key is read from the text area at click time, not kept from the last verification.
    Button button = PanelButtons.createDefaultSaveButton(clickEvent -> addPresenter.saveLicense(licenseKeyTextArea.getValue()));
    // Save stays disabled until a key has verified.
    button.setEnabled(false);
    return button;
  }

  private Button createCancelButton() {
    return PanelButtons.createDefaultCancelButton(clickEvent -> addPresenter.cancelAddNewLicense());
  }

  private VerticalLayout createSectionLayout() {
    VerticalLayout layout = new VerticalLayout();

    licenseKeyTextArea = createLicenseKeyTextArea();
    layout.addComponent(licenseKeyTextArea);

    return layout;
  }

  private TextArea createLicenseKeyTextArea() {
    TextArea licenseKeyArea = new TextArea(Messages.message("license.add.code.textArea.caption"));
    licenseKeyArea.setSizeFull();
    licenseKeyArea.addValueChangeListener(this::licenceTextChangeEvent);
    return licenseKeyArea;
  }

  private void licenceTextChangeEvent(HasValue.ValueChangeEvent<String> event) {
    String licenseKey = event.getValue();
    if (StringUtils.isEmpty(licenseKey)) {
      // detailsLayout stays null until the first verified key, hence the check.
      if (detailsLayout != null) {
        mainLayout.removeComponent(detailsLayout);
      }
      saveButton.setEnabled(false);
    } else {
      parseKey(licenseKey);
    }
  }

  private void parseKey(String key) {
    LicenseDto license = addPresenter.verify(key);
    if (license != null) {
      // getComponentIndex is -1 both when detailsLayout is still null and when it was removed, so
      // a details block is built and added only when none is currently shown; an existing block is
      // kept as it is.
      if (mainLayout.getComponentIndex(detailsLayout) == -1) {
        detailsLayout = LicenseLayoutUtils.createDetailsLayout(license);
        mainLayout.addComponent(detailsLayout);
      }
      saveButton.setEnabled(true);
    } else {
      Notification.show(Messages.message("license.add.licenseKey.not.verified"), Notification.Type.ERROR_MESSAGE);
      saveButton.setEnabled(false);
    }
  }
}
