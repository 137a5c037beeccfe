package pl.dormezo.mpp.ui.mp.license;

import com.vaadin.ui.TextArea;
import com.vaadin.ui.Window;

import pl.dormezo.mpp.ui.Messages;

/**
 * Modal window showing the encoded key of a license, read-only so it can be copied.
 */
class LicenseCodeWindow extends Window {

  LicenseCodeWindow(String licenseCode) {
    super(Messages.message("license.details.generate.license.code"));
    TextArea codeArea = new TextArea();
    codeArea.setValue(licenseCode == null ? "" : licenseCode);
    codeArea.setReadOnly(true);
    codeArea.setSizeFull();
    setContent(codeArea);
    setWidth(600, Unit.PIXELS);
    setHeight(400, Unit.PIXELS);
    setModal(true);
    center();
  }
}
