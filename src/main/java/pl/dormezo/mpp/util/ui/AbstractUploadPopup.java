/*
 * Base modal window for file uploads: initUploadPopup configures the window, then builds a
 * vertical layout with optional extra fields from a subclass, a Vaadin Upload, and a centered
 * button that starts it. One listener object serves as both the upload's receiver and its success
 * listener. The layout is returned without being set as the window content, so the caller attaches
 * it.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.Uploads;
import pl.dormezo.mpp.util.ui.exportimport.UploadListener;
import pl.dormezo.mpp.util.ui.exportimport.UploadedFileImporter;

public abstract class AbstractUploadPopup extends Window {

  public AbstractUploadPopup(String caption) {
    super(caption);
  }

  protected Layout initUploadPopup(UploadedFileImporter fileImporter, String id) {
    // Wraps the importer in an UploadListener, which is then used as the FileUploadListener for
    // the other overload.
    return initUploadPopup(new UploadListener(fileImporter), id);
  }

  protected Layout initUploadPopup(FileUploadListener fileUploadListener, String id) {

    setId(id);

    setModal(true);
    setResizable(false);
    setClosable(true);

    center();

    setWidth(700.0f, Sizeable.Unit.PIXELS);

    VerticalLayout mainLayout = Layouts.verticalLayoutWithoutSpacing();
    mainLayout.setStyleName("popup");

    VerticalLayout extraComponentsLayout = new VerticalLayout();
    // Margins on the top and bottom only, none on the sides.
    extraComponentsLayout.setMargin(new MarginInfo(true, false));
    addExtraParameters(extraComponentsLayout);
    mainLayout.addComponent(extraComponentsLayout);

    // The same object is passed as receiver and success listener, so FileUploadListener must
    // implement both Upload interfaces.
    Upload upload = createUploadComponent(fileUploadListener, fileUploadListener);
    mainLayout.addComponent(upload);

    Button uploadButton = createUploadButton(upload);
    mainLayout.addComponent(uploadButton);
    mainLayout.setComponentAlignment(uploadButton, Alignment.MIDDLE_CENTER);
    return mainLayout;
  }

  /**
   * Hook called before the Upload is added, so any fields placed here appear above it; it is empty
   * by default.
   */
  protected void addExtraParameters(VerticalLayout layout) {
    // no additional components
  }

  private Button createUploadButton(Upload upload) {
    Button uploadButton = Buttons.styledButton(buttonImportMessage());

    uploadButton.setWidthUndefined();
    // This button starts the upload by calling submitUpload.
    uploadButton.addClickListener(clickEvent -> upload.submitUpload());

    return uploadButton;
  }

  private Upload createUploadComponent(
      Upload.Receiver receiver, Upload.SucceededListener succeededListener) {
    Upload upload = Uploads.createBasicUpload();

    upload.setReceiver(receiver);
    upload.addSucceededListener(succeededListener);

    return upload;
  }

  protected abstract String buttonImportMessage();
}
