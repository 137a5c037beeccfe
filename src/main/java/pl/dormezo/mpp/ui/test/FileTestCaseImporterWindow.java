/*
 * Takes one uploaded file into memory and hands it to the presenter to import test cases, showing
 * the file name and a progress bar while the presenter reads it. The inner handler is both the
 * upload receiver and the success listener: receiveUpload swaps the upload control for the
 * progress display and returns a memory buffer. uploadSucceeded then passes the buffered bytes and
 * this window to the presenter. The presenter reports progress through updateReadingStatus and
 * ends with closeWithMessage, which closes the window, shows an info message and turns off the
 * polling enabled on upload.
 */
package pl.dormezo.mpp.ui.test;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;
import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.collect.ImmutableList;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.hyperon.ui.component.v8.SimpleUploadDialogBox;

public class FileTestCaseImporterWindow extends SimpleUploadDialogBox {

	private static final Logger log = LoggerFactory.getLogger(FileTestCaseImporterWindow.class);
	private static final long serialVersionUID = 3052114420034143155L;
	private transient BaseTestPresenter presenter;
	private ProgressBar progressBar;
	private Label fileNameLabel;
	private FileTestCaseHandler handler;
	/**
	 * Created on first use and reused; each updateReadingStatus call overwrites its state before
	 * scheduling a repaint.
	 */
	private transient StatusUpdater statusUpdater;

	public FileTestCaseImporterWindow(BaseTestPresenter presenter) {
		this.presenter = presenter;
		handler = new FileTestCaseHandler();
		upload.addSucceededListener(handler);
		upload.setReceiver(handler);
	}

	@Override
	protected void configureDialogBox() {
		super.configureDialogBox();
		setCaption(message("test.runner.import.title"));
	}

	@Override
	protected List<Component> getExtraComponents() {
		progressBar = new ProgressBar();
		progressBar.setWidth("100%");
		progressBar.setVisible(false);
		// HTML mode, which is why updateLabel escapes the file name before inserting it.
		fileNameLabel = new Label("", ContentMode.HTML);
		fileNameLabel.setVisible(false);
		return ImmutableList.of(fileNameLabel, progressBar);
	}

	public class StatusUpdater implements Runnable {
		float state;

		@Override
		public void run() {
			progressBar.setValue(state);
			// The fraction becomes a truncated percent: 0.427 shows as 42.
			updateLabel(handler.fileName, (int) (state * 100));
		}
	}

	public void updateReadingStatus(float state) {
		if (statusUpdater == null) {
			statusUpdater = new StatusUpdater();
		}
		statusUpdater.state = state;
		UIRepaintUtil.repaint(statusUpdater);
	}

	private void updateLabel(String fileName, int percent) {
		fileNameLabel.setValue(message("test.runner.import.status", escapeHtml4(fileName), percent));
	}

	public void closeWithMessage(String title, String msg) {
		UIRepaintUtil.repaint(() -> closeWithMessageAction(title, msg));
		// Turns off the polling that uploadSucceeded enabled.
		UIHelper.disableUIPoll();
	}

	private void closeWithMessageAction(String title, String msg) {
		super.close();
		Warnings.showInfo(title, msg);
	}

	public class FileTestCaseHandler implements Upload.Receiver, Upload.SucceededListener {

		private static final long serialVersionUID = -7617642819447173483L;
		private transient ByteArrayOutputStream uploadBuffer;
		private String fileName;

		@Override
		public OutputStream receiveUpload(String filename, String mimeType) {
			// With no file name, the incoming data is thrown away, and uploadSucceeded then shows
			// the "file not chosen" warning.
			if (isEmpty(filename)) {
				log.debug("no file sent for import");
				return NullOutputStream.NULL_OUTPUT_STREAM;
			}

			this.fileName = filename;
			switchToProgressBarMode(true);
			updateLabel(filename, 0);

			// The whole file is held in memory until uploadSucceeded copies it out.
			uploadBuffer = new ByteArrayOutputStream();
			return uploadBuffer;
		}

		private void switchToProgressBarMode(boolean show) {
			if (show) {
				upload.setVisible(false);
				progressBar.setVisible(true);
				fileNameLabel.setVisible(true);
			} else {
				upload.setVisible(true);
				progressBar.setVisible(false);
				fileNameLabel.setVisible(false);
			}
		}

		@Override
		public void uploadSucceeded(Upload.SucceededEvent event) {
			// The upload button is disabled at once, whichever branch follows.
			uploadButton.setEnabled(false);
			if (isEmpty(event.getFilename())) {
				log.info("no file sent for import - aborting");
				Notification.show(message("import.fileNotChosen"), Notification.Type.WARNING_MESSAGE);
				return;
			}
			UIHelper.enableUIPoll();
			presenter.importTestCasesFromFile(
					new ByteArrayInputStream(uploadBuffer.toByteArray()), FileTestCaseImporterWindow.this);
			// toByteArray has already copied the bytes into the input stream, so the buffer can be
			// released.
			uploadBuffer = null;
		}
	}
}
