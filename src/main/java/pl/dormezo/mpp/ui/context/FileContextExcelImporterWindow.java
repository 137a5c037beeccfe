/*
 * Dialog for uploading a context spreadsheet, with a checkbox deciding whether types absent from
 * the file are removed. The passed upload listener receives the bytes and triggers the import,
 * while this window closes itself when the upload finishes and confirms success to the user.
 */
package pl.dormezo.mpp.ui.context;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.SimpleUploadDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Window for choosing file to import.
 */
public class FileContextExcelImporterWindow extends SimpleUploadDialogBox {
	private static final Logger log = LoggerFactory.getLogger(FileContextExcelImporterWindow.class);

	private static final long serialVersionUID = 6154268003478995805L;

	private transient ContextTypesDefinitionPresenter presenter;

	FileContextExcelImporterWindow(ContextTypesDefinitionPresenter presenter, UploadContextListener uploadListener) {
		this.presenter = presenter;
		upload.addSucceededListener(uploadListener);
		upload.setReceiver(uploadListener);
		// Finished events follow both success and failure, so the window closes either way.
		upload.addFinishedListener(event -> close());
		upload.addSucceededListener(event -> {
			log.debug("File {} successfully uploaded", event.getFilename());
			Notification.show(Messages.message("context.model.import.success"));
		});
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setCaption(Messages.message("context.model.import.title"));
	}

	@Override
	protected List<Component> getExtraComponents() {
		CheckBox removeOldiesCheckBox = new CheckBox(Messages.message("context.model.import.removeOldElements"));
		// The flag is pushed only when the box changes, so until the user toggles it the presenter
		// keeps its existing value.
		removeOldiesCheckBox.addValueChangeListener(
				event -> presenter.setRemoveNotIncludedTypes(event.getValue()));
		return ImmutableList.of(removeOldiesCheckBox);
	}
}
