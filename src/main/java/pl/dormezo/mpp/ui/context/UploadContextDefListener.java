/*
 * Receives an uploaded context definition into memory and, once the upload succeeds, passes the
 * bytes to the presenter's definition import. Vaadin asks for the target stream first and reports
 * success afterwards, so the buffer field carries the data from one call to the next.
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
 * Listener for context definition uploading.
 */
public class UploadContextDefListener implements Upload.Receiver, Upload.SucceededListener {
	private static final long serialVersionUID = -5523927944487204119L;

	private transient ByteArrayOutputStream baos;
	private transient ContextTypesDefinitionPresenter presenter;

	UploadContextDefListener(ContextTypesDefinitionPresenter presenter) {
		this.presenter = presenter;
	}

    @Override
	public OutputStream receiveUpload(String filename, String mimeType) {
		if (StringUtils.isEmpty(filename)) {
			// With no file chosen the data is discarded instead of buffered.
			return NullOutputStream.NULL_OUTPUT_STREAM;
		} else {
			baos = new ByteArrayOutputStream();
			return baos;
		}
	}

	@Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
		if (StringUtils.isEmpty(event.getFilename())) {
			Notification.show(Messages.message("import.fileNotChosen"), Notification.Type.WARNING_MESSAGE);
		} else {
			presenter.importContextFromDef(baos);
		}
	}
}
