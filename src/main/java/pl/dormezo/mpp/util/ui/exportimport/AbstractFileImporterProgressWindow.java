package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractUploadPopup;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Base class for all data import using file upload dialog and displaying progress to user.<br/>
 * By default two steps are executed (but widening this class can extend import process) :<br/>
 * <ol>
 *     <li>File upload</li>
 *     <li>Import process with progress display</li>
 * </ol>
 */
public abstract class AbstractFileImporterProgressWindow extends AbstractUploadPopup implements
		UploadedFileImporter {

	private static final Logger log = LoggerFactory.getLogger(AbstractFileImporterProgressWindow.class);

	private static final long serialVersionUID = -982905681350133224L;
	/**
	 * The browser polls every 200 ms so changes made by the import thread reach the client;
	 * polling is switched off with -1 when the task ends.
	 */
	private static final int POOL_INTERVAL_IN_MILLISECOND = 200;
	/**
	 * Dialog heights in pixels; the extra 40 px leaves room for the detail progress bar.
	 */
	private static final int ACTIVE_DETAIL_PROGRESS_INIT_HEIGHT = 220;
	private static final int NOT_ACTIVE_DETAIL_PROGRESS_INIT_HEIGHT = 180;

	/**
	 * One thread per window, so imports run one after another; shutdownNow on close interrupts a
	 * running task.
	 */
	protected final transient ExecutorService importExecutor = Executors.newSingleThreadExecutor();
	protected transient MassImporter importer;
	protected String uploadedFilename;

	protected Label currentFile;
	protected Label mainStep;

	protected Label detailData;
	protected String currentFileName;
	protected VerticalLayout content = new VerticalLayout();

	private ProgressBar progress;
	private Button cancelBtn;
	private ProgressBar detailProgress;

	/**
	 * Create instance for this class.
	 *
	 * @param title title for upload dialog
	 */
	@SuppressWarnings("WeakerAccess")
	public AbstractFileImporterProgressWindow(final String title) {
		super(title);
		// Called from the constructor, so an override runs before the subclass's own field
		// initializers.
		initBrowseFileContent();
	}

	/**
	 * Create instance for this class.
	 *
	 * @param title    title for upload dialog
	 * @param withMainStep whenever upload dialog should contain initial main message
	 */
	public AbstractFileImporterProgressWindow(final String title, final boolean withMainStep) {
		super(title);
		if (withMainStep) {
			// When left null, initMainProgress adds no main label and repaintAction writes to
			// currentFile instead.
			mainStep = new Label();
		}
		initBrowseFileContent();
	}

	/**
	 * Initialize file upload dialog content.
	 */
	protected void initBrowseFileContent() {
		content.addComponent(initUploadPopup(this, "abstractImportWindow"));
		setContent(content);
	}

	/**
	 * By default import button caption is the message common.import.imperative.
	 *
	 * @return import button caption
	 */
	@Override
	protected String buttonImportMessage() {
		return Messages.message("common.import.imperative");
	}

	/**
	 * Initialize importer that will process uploaded file with specified data.
	 * By default it returns null.
	 * @return importer initialized
	 */
	protected MassImporter initMassImporter() {
		// Subclasses must override this: initProgressContent and the progress, cancel and result
		// code dereference importer.
		return null;
	}

	/**
	 * Basing on file upload step data, initialize detailed import dialog view with progress statistics.
	 */
	protected void initProgressContent() {
		// The importer must exist before initContent, which reads it for the height and to
		// register the progress listeners.
		importer = initMassImporter();

		initContent();
		// pass importer close handler
		addCloseListener(event -> {
			WorkDirUtils.removeWorkDirectory(WorkDirUtils.getDirnameFromFullPath(uploadedFilename));
			importExecutor.shutdownNow();
		});
	}

	/**
	 * Creates fully content for this dialog.
	 */
	protected void initContent() {
		content.removeAllComponents();
		setContent(content);

		setWidth(700, Unit.PIXELS);
		setHeight(getInitHeight(), Unit.PIXELS);

		initMainProgress();

		initDetailProgress();

		cancelBtn = createCancelButton();
		content.addComponent(cancelBtn);
		content.setComponentAlignment(cancelBtn, Alignment.BOTTOM_CENTER);
	}

	/**
	 * Handle data import with progress indicators. By default delegates to the importer.
	 *
	 * @throws IOException          thrown when there is I/O operation problem
	 * @throws InterruptedException thrown when import thread is interrupted
	 */
	protected void processImport() throws IOException, InterruptedException, MissingRightsException {
		importer.processUploadedFile();
	}

	/**
	 * Change dialog size - method is used when progress table is changed.
	 *
	 * @param height of this dialog in unit {@link Unit#PIXELS}
	 */
	protected void changeSize(int height) {
		setHeight(height, Unit.PIXELS);
	}

	/**
	 * Message for total files to process.
	 * @param howMany which file is currently processed
	 * @param totalFiles total files to process
	 */
	protected void currentFileMessage(int howMany, int totalFiles) {
		currentFile.setValue(Messages.message("import.totalFiles", howMany, totalFiles));
	}

	/**
	 * Data for currently processed file.
	 */
	protected void detailedMessage() {
		detailData.setValue(Messages.message("import.currentFile", currentFileName));
	}

	/**
	 * Initialize import result specific elements.
	 *
	 * @return import result provider instance
	 */
	protected ImportResultComponentsProvider getImportResultComponentProvider() {
		return new DefaultImportResultProvider();
	}

	/**
	 * Get dialog height based on progress type.
	 *
	 * @return initial dialog height
	 */
	private int getInitHeight() {
		return importer.isDetailProgressActive() ? ACTIVE_DETAIL_PROGRESS_INIT_HEIGHT : NOT_ACTIVE_DETAIL_PROGRESS_INIT_HEIGHT;
	}

	/**
	 * Initialize main progress step.
	 */
	private void initMainProgress() {
		if (mainStep != null) {
			mainStep.setContentMode(ContentMode.HTML);
			content.addComponent(mainStep);
		}

		initCurrentFileLabel();
		initProgressBar();
		initDetailDataLabel();

		// Captured on the request thread and handed to the listener, so repaints from the import
		// thread target this UI.
		final UI ui = UI.getCurrent();
		importer.setProgressListener(getProgressListener(ui));
	}

	private void initCurrentFileLabel() {
		currentFile = new Label();
		currentFile.setContentMode(ContentMode.HTML);
		content.addComponent(currentFile);
	}

	private void initProgressBar() {
		progress = new ProgressBar(0f);
		progress.setWidth(100, Unit.PERCENTAGE);
		progress.setHeight(15, Unit.PIXELS);
		content.addComponent(progress);
		content.setComponentAlignment(progress, Alignment.TOP_CENTER);
	}

	private void initDetailDataLabel() {
		detailData = new Label();
		detailData.setContentMode(ContentMode.HTML);
		content.addComponent(detailData);
	}

	private ProgressListener getProgressListener(UI ui) {
		return new ProgressListener() {
			// Counts files started; reset when a call reports zero total files.
			private int howMany = 0;

			@Override
			public void nextFile(String filename) {
				UIRepaintUtil.repaint(() -> repaintAction(filename), ui);
			}

			@Override
			public void nextFile(String filename, int totalFiles) {
				UIRepaintUtil.repaint(() -> {
					if (totalFiles == 0) {
						howMany = 0;
						progress.setValue(0f);
						if (detailProgress != null) {
							detailProgress.setValue(0f);
							detailData.setValue("");
						}
						return;
					}
					// Escaped because the labels render HTML.
					currentFileName = StringEscapeUtils.escapeHtml4(filename);
					if (detailProgress != null) {
						detailProgress.setValue(0f);
						detailData.setValue(Messages.message("import.currentFile.estimation", currentFileName));
					}
					else {
						detailedMessage();
					}
					howMany++;
					currentFileMessage(howMany, totalFiles);
					float currentProgress = progress.getValue();
					// Each file adds 1/(totalFiles + 1), leaving the last share for completion:
					// with 4 files the bar reaches 0.8 and handleProcessImport sets 1. Math.min
					// keeps extra calls from passing 1.
					float step = 1.0f / (totalFiles + 1);
					progress.setValue(Math.min(1f, currentProgress + step));

					log.trace("progress {}", progress.getValue());
				});
			}
		};
	}

	private void repaintAction(String filename) {
		String fileNameWithoutStrongTag = removeStrongTag(filename);
		String msg = filename;
		// Only strong tags are kept as markup: "<strong>a.csv</strong>" renders bold, but any
		// other '<' escapes the whole text, strong tags included.
		if (fileNameWithoutStrongTag.contains("<")) {
			msg = StringEscapeUtils.escapeHtml4(filename);
		}
		if (mainStep == null) {
			currentFile.setValue(msg);
		}
		else {
			mainStep.setValue(msg);
		}
	}

	/**
	 * Removes <strong> tag from filename. Value <strong>file.csv</strong> will be changed to file.csv
	 *
	 * @param filename filename possibly containing <strong> tags
	 * @return filename without <strong> tags
	 */
	private String removeStrongTag(String filename) {
		String notFormatted = filename.replace("<strong>", "");
		notFormatted = notFormatted.replace("</strong>", "");
		return notFormatted;
	}

	/**
	 * Initialize detail progress elements:
	 * <ol>
	 *     <li>Simple progress display</li>
	 *     <li>Detailed message label with info about total row amount and processed rows.</li>
	 * </ol>
	 */
	private void initDetailProgress() {
		if (!importer.isDetailProgressActive()) {
			return;
		}
		detailProgress = new ProgressBar(0f);
		detailProgress.setWidth(100, Unit.PERCENTAGE);
		detailProgress.setHeight(15, Unit.PIXELS);
		content.addComponent(detailProgress);
		content.setComponentAlignment(detailProgress, Alignment.TOP_CENTER);

		importer.setDetailProgressListener(this::refreshProgressBar);
	}

	/**
	 * Refresh status for progress bar.
	 *
	 * @param current processed object
	 * @param overall total row count to process
	 */
	private void refreshProgressBar(int current, int overall) {
		UIRepaintUtil.repaint(() -> repaintAction(current, overall));
	}

	private void repaintAction(int current, int overall) {
		// A non-positive total hides the detail widgets and avoids dividing by zero; 30 of 120
		// rows gives 0.25.
		if (overall > 0) {
			detailData.setVisible(true);
			// currentFileName was escaped in nextFile, so only the strong tags are markup.
			String filenameBold = String.format("<strong>%s</strong>", currentFileName);
			detailData.setValue(Messages.message("import.details", filenameBold, current, overall));
			detailProgress.setVisible(true);
			float progressBarValue = (float) current / overall;
			detailProgress.setValue(Math.min(1f, progressBarValue));
		}
		else {
			detailData.setVisible(false);
			detailProgress.setVisible(false);
		}
	}


	/**
	 * Creates cancel task button.
	 *
	 * @return cancelButton instance {@link Button}
	 */
	private Button createCancelButton() {
		return PopupButtons.createCancelButton(this::cancelClicked);
	}

	/**
	 * When cancel import is required, notify importer to finish after current processed object
	 *
	 * @param event click event
	 */
	private void cancelClicked(Button.ClickEvent event) {
		// Cancel only raises a flag the importer checks. The window is made non-closable so the
		// close listener does not interrupt the thread or delete the work directory while the
		// importer finishes.
		importer.getImportStatus().setInterrupted(true);
		event.getButton().setCaption(Messages.message("common.cancel.process"));
		event.getButton().setEnabled(false);
		setClosable(false);
	}

	/**
	 * Notifies importer to import uploaded file.
	 *
	 * @param uploadedFilename uploaded filename
	 */
	@Override
	public void startImport(String uploadedFilename) {
		this.uploadedFilename = uploadedFilename;
		initProgressContent();

		// Polling starts here, on the request thread, and is stopped by the task's finally block.
		UI.getCurrent().setPollInterval(POOL_INTERVAL_IN_MILLISECOND);

		// The security context is captured on the request thread and installed on the import
		// thread in run.
		final SecurityContext sc = SecurityHelper.getSecurityContext();
		importExecutor.submit(new ImportTask(sc, UI.getCurrent()));
	}

	/**
	 * Import task handler. Class simplifies {@link pl.dormezo.mpp.imports.ImportStatus} handling.
	 */
	class ImportTask implements Runnable {

		private final UI ui;

		private SecurityContext sc;

		ImportTask(SecurityContext sc, UI ui) {
			this.sc = sc;
			this.ui = ui;
		}

		@Override
		public void run() {
			// Lets code on the import thread that calls UI.getCurrent find this UI.
			UI.setCurrent(ui);
			ProcessHandler importHandler = this::tryImport;
			SecurityHelper.setSecurityContext(sc);
			try {
				importHandler.handleProcess(true);
			} finally {
				// Cleared so the pooled thread keeps no context after the task.
				SecurityHelper.resetSecurityContext();
			}
		}

		private void tryImport(boolean process) {
			UIRepaintUtil.repaint(() -> cancelBtn.setEnabled(true), ui);
			long start = System.currentTimeMillis();
			try {
				if (!process) {
					// The finally block still runs on this early return. It closes a finished
					// window, reports results and stops polling.
					return;
				}
				processImport();
				UIRepaintUtil.repaint(this::handleProcessImport);
			} catch (InterruptedException e) {
				log.info("import cancelled", e);
				// Restores the interrupt flag that catching InterruptedException clears.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// Other failures close the window and show an error notification; the finally
				// block still runs afterwards.
				closeProgressWindowAndNotifyAboutError();
			}
			finally {
				closeProgressWindow();
				log.info("Total import time: {}", calculateTotalImportTime(start));
				handleImportResult();
				ui.access(() -> ui.setPollInterval(-1));
			}
		}

		private void closeProgressWindowAndNotifyAboutError() {
			try {
				AbstractFileImporterProgressWindow.this.close();
			} catch (Exception e) {
				log.error("", e);
			}
			Notification.show(Messages.message("common.error"), Messages.message("import.error"), Notification.Type.ERROR_MESSAGE);
		}

		private void closeProgressWindow() {
			// Only a finished import closes the window here; otherwise it stays open with its last
			// status.
			if (importer.getImportStatus().isFinished()) {
				UIRepaintUtil.repaint(AbstractFileImporterProgressWindow.this::close, ui);
			}
		}

		/**
		 * Calculate how much time import has taken. Results are shown in seconds.
		 *
		 * @param start start of import process
		 * @return time in seconds
		 */
		private long calculateTotalImportTime(long start) {
			// Integer division truncates: 1999 ms is reported as 1 s.
			return (System.currentTimeMillis() - start) / 1000;
		}

		/**
		 * Handle result state. By default {@link #importer} method
		 * {@link MassImporter#showFinishResults()}. If true, import result dialog is presented
		 * otherwise call {@link MassImporter#handleResult}.
		 */
		private void handleImportResult() {
			// Either way handleResult runs once: directly, or from the results dialog's close
			// callback.
			if (importer.showFinishResults()) {
				UIRepaintUtil.repaint(AbstractFileImporterProgressWindow.this::createImportResultDialog);
			}
			else {
				importer.handleResult();
			}
		}

		private void handleProcessImport() {
			cancelBtn.setVisible(false);
			progress.setValue(1f);
			// Success when finished, else the stored exception message if there is one; otherwise
			// the label keeps its last value.
			if (importer.getImportStatus().isFinished()) {
				currentFile.setValue(Messages.message("import.success"));
			} else if (importer.getImportStatus().getException() != null) {
				currentFile.setValue(StringEscapeUtils.escapeHtml4(importer.getImportStatus().getException().getMessage()));
			}
		}
	}

	/**
	 * Create import result dialog window.
	 */
	private void createImportResultDialog() {
		ImportResultComponentsProvider resultGridProvider = getImportResultComponentProvider();
		ImportResultsDialog dialog = new ImportResultsDialog(uploadedFilename, importer, resultGridProvider,
				() -> {
					close();
					importer.handleResult();
				});
		dialog.open();
	}
}
