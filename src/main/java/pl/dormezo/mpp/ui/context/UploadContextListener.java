/*
 * Buffers an uploaded context file in memory and hands it to the presenter's context import when
 * the upload succeeds. The receiver call comes before the success callback, which is why the
 * buffer is kept in a field.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;

/**
 * Listener for context uploading.
 */
public class UploadContextListener implements Upload.Receiver, Upload.SucceededListener {
	private static final long serialVersionUID = -5523927944487204119L;

	private transient ByteArrayOutputStream baos;
	private transient ContextTypesDefinitionPresenter presenter;

	UploadContextListener(ContextTypesDefinitionPresenter presenter) {
		this.presenter = presenter;
	}

    @Override
	public OutputStream receiveUpload(String filename, String mimeType) {
		if (StringUtils.isEmpty(filename)) {
			return NullOutputStream.NULL_OUTPUT_STREAM;
		} else {
			// Each upload gets a fresh buffer, so bytes from an earlier file never mix into the
			// next import.
			baos = new ByteArrayOutputStream();
			return baos;
		}
	}

	@Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
		if (StringUtils.isEmpty(event.getFilename())) {
			Notification.show(Messages.message("import.fileNotChosen"), Notification.Type.WARNING_MESSAGE);
		} else {
			presenter.importContext(baos);
		}
	}
}
