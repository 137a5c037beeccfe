/*
 * Runs a superpack import from an uploaded file inside a Vaadin window. startImport builds a
 * SuperpackFile and an anonymous AbstractSuperpackGuiImporter whose callbacks redraw this window's
 * content for problem messages, property entry and property errors. When the importer calls
 * execute, the window switches to two progress bars, turns on UI polling and submits an ImportTask
 * to importExecutor. That task runs packNodes.execute on a worker thread under the caller's UI and
 * SecurityContext, while the two listeners push progress back through UIRepaintUtil.repaint.
 * Closing the window deletes the upload's directory and shuts the executor down.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.PropertiesController;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnSystemErrorException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.utils.ExecutorUtil;

public class SuperpackImportWindow extends AbstractFileImporterProgressWindow {
	private static final Logger log = LoggerFactory.getLogger(SuperpackImportWindow.class);
	private static final long serialVersionUID = 1660387524635900550L;

	/**
	 * The client polls at this interval so that progress set from the worker thread reaches the
	 * browser; the task sets polling back to -1 when it ends.
	 */
	private static final int POLL_INTERVAL_MS = 500;
	private transient GuiServiceProvider guiServiceProvider;
	private transient SuperpackFile superpackFile;
	private String currentProfileCode;
	private ProgressBar progress;
	private ProgressBar detailProgress;
	/**
	 * Set by execute before the task is submitted; cancel, the file progress listener and the task
	 * all dereference it.
	 */
	private transient PackNodes packNodes;
	private Button cancelBtn;
	private transient AbstractSuperpackGuiImporter guiImporter;
	@SuppressWarnings("SerializableStoresNonSerializable")
	private transient EventBusGlobal eventBusGlobal;

	/**
	 * Only stores the dependencies; no content is built until startImport and execute run.
	 */
	public SuperpackImportWindow(GuiServiceProvider guiServiceProvider, EventBusGlobal eventBusGlobal, String currentProfileCode) {
		super(Messages.message("superpack.dialog.title"));
		this.guiServiceProvider = guiServiceProvider;
		this.eventBusGlobal = eventBusGlobal;
		this.currentProfileCode = currentProfileCode;

	}

	/**
	 * Implementacja jest odpowiedzialna za odpalenie procesu importu.
	 */
	@Override
	public void startImport(String uploadedFilename) {
		// Each call replaces the file and importer fields, which the inner classes and the task
		// read later.
		superpackFile = new SuperpackFile(uploadedFilename);
		guiImporter = new AbstractSuperpackGuiImporter(superpackFile, guiServiceProvider) {
			@Override
			public void presentProblemMessageAndStop(String message) {
				// Replaces everything in the window with an HTML message and a single cancel
				// button, so the import cannot continue from here; closing runs closeAction.
				content.removeAllComponents();
				setHeight(150, Sizeable.Unit.PIXELS);
				setContent(content);
				content.addComponent(new Label(message, ContentMode.HTML));
				Button button = PopupButtons.createCancelButton(event -> close());
				content.addComponent(button);
				content.setComponentAlignment(button, Alignment.BOTTOM_CENTER);
			}

			public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController controller) {
				resetContent();
				// The window grows 30 px per property from a 150 px base, capped at 600: 5
				// properties give 300 px, and 15 or more give 600.
				int height = Math.min(600, 150 + 30 * properties.size());
				setHeight(height, Sizeable.Unit.PIXELS);
				setContent(content);
				content.addComponent(new Label(Messages.message("superpack.dialog.propertiesTitle"), ContentMode.HTML));
				SetPropertyPopupBodyFactory setPropertyPopupBodyFactory = new SetPropertyPopupBodyFactory();
				GridLayout layout = setPropertyPopupBodyFactory.createPropertiesFields(properties);
				Panel panelLayout = Panels.nestedPanel(layout);
				panelLayout.setSizeFull();
				content.addComponent(panelLayout);
				HorizontalLayout buttons = createButtonsSection(setPropertyPopupBodyFactory, controller);
				content.addComponent(buttons);
				// Giving only the panel an expand ratio makes it take the remaining height, so the
				// button row keeps its natural size at the bottom.
				content.setExpandRatio(panelLayout, 1);
			}

			private void resetContent() {
				content.removeAllComponents();
				content.setSizeFull();
				content.setSpacing(false);
			}

			private HorizontalLayout createButtonsSection(SetPropertyPopupBodyFactory properties, PropertiesController controller) {
				Button closeButton = PopupButtons.createCancelButton(event -> close());
				Button nextButton = createNextButton(properties, controller);
				HorizontalLayout buttons = getFooterButtons(closeButton, nextButton);
				buttons.setComponentAlignment(closeButton, Alignment.MIDDLE_LEFT);
				buttons.setComponentAlignment(nextButton, Alignment.MIDDLE_RIGHT);
				return buttons;
			}

			private HorizontalLayout getFooterButtons(Button... buttons) {
				HorizontalLayout buttonsLayout = new HorizontalLayout(buttons);
				buttonsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
				buttonsLayout.addStyleName("footer");
				return buttonsLayout;
			}

			public void presentPropertiesErrors(List<String> problems) {
				resetContent();
				// The height is 150 px plus 20 px per problem, capped at 400: 10 problems give 350
				// px, and 13 or more hit the cap.
				int height = Math.min(400, 150 + 20 * problems.size());
				setHeight(height, Sizeable.Unit.PIXELS);
				setContent(content);
				// The problems are joined with line breaks and rendered as HTML without escaping.
				Label message = new Label(StringUtils.join(problems, "<br>"), ContentMode.HTML);
				Panel panelLayout = Panels.nestedPanel(message);
				panelLayout.setSizeFull();
				content.addComponent(panelLayout);
				Button closeButton = PopupButtons.createCloseButton(event -> close());
				HorizontalLayout buttons = getFooterButtons(closeButton);
				buttons.setComponentAlignment(closeButton, Alignment.MIDDLE_CENTER);
				content.addComponent(buttons);
				// Ratios 8 and 2 split the spare height roughly 80/20 between the message panel
				// and the buttons.
				content.setExpandRatio(panelLayout, 8);
				content.setExpandRatio(buttons, 2);

			}

			@Override
			protected IntegerProgressListener initDetailProgressListener() {
				return new SuperpackIntegerProgressListener();
			}

			@Override
			protected ProgressListener initProgressListener() {
				return new SuperpackProgressListener();
			}

			// The SecurityContext and current UI are captured here on the request thread, because
			// the executor thread has neither and ImportTask binds them itself.
			protected void execute(PackNodes nodes) {
				SuperpackImportWindow.this.packNodes = nodes;
				initExecution();

				SecurityContext sc = SecurityHelper.getSecurityContext();
				SuperpackImportWindow.this.importExecutor.submit(new ImportTask(sc, UI.getCurrent()));
			}
		};
		log.info("import superpack in file {}", uploadedFilename);
		// Registered before the import starts, so every later way of closing the window triggers
		// the cleanup.
		addCloserListener(uploadedFilename);
		guiImporter.importSuperpack(currentProfileCode);
	}

	private void initExecution() {
		initWindowContent();
		UI.getCurrent().setPollInterval(POLL_INTERVAL_MS);
	}

	private void addCloserListener(String uploadedFilename) {
		addCloseListener(event -> closeAction(uploadedFilename));
	}

	private void closeAction(String uploadedFilename) {
		// getFullPath keeps only the directory part of the upload path, and that whole directory
		// is removed recursively; a failed delete is only logged and the executor is still shut
		// down.
		String fullPath = FilenameUtils.getFullPath(uploadedFilename);
		try {
			FileUtils.deleteDirectory(new File(fullPath));
		} catch (IOException e1) {
			log.error("", e1);
		}
		ExecutorUtil.shutDown(SuperpackImportWindow.this.importExecutor);
	}

	private Button createNextButton(SetPropertyPopupBodyFactory properties, PropertiesController controller) {
		Button popupButton = PopupButtons.createPopupButton(Messages.message("superpack.dialog.nextButton"), new NextButtonListener(controller));
		// The factory is handed the button's setEnabled, so it decides when Next is usable based
		// on the entered values.
		properties.applyActionIfValidForm(popupButton::setEnabled);
		return popupButton;
	}

	private void initWindowContent() {
		content.removeAllComponents();
		setContent(content);
		setWidth(700, Unit.PIXELS);
		setHeight(220, Unit.PIXELS);
		content.setStyleName("progressbar");
		initMainProgressBar();
		initDetailProgressBar();
		cancelBtn = createCancelBtn();
		content.addComponent(cancelBtn);
		content.setComponentAlignment(cancelBtn, Alignment.BOTTOM_CENTER);
	}

	private Button createCancelBtn() {
		return PopupButtons.createCancelButton(this::cancel);
	}

	/**
	 * Asks packNodes to stop, then disables the button and makes the window non-closable, so
	 * closing cannot delete files or shut the executor down while cancellation is in progress.
	 */
	private void cancel(Button.ClickEvent event) {
		log.info("btn cancel clicked");
		packNodes.cancel();
		event.getButton().setCaption(Messages.message("common.cancel.process"));
		event.getButton().setEnabled(false);
		setClosable(false);
	}

	private void initMainProgressBar() {
		mainStep = new Label();
		mainStep.setContentMode(ContentMode.HTML);
		content.addComponent(mainStep);
		currentFile = new Label();
		currentFile.setContentMode(ContentMode.HTML);
		content.addComponent(currentFile);
		progress = new ProgressBar(0f);
		progress.setWidth(100, Unit.PERCENTAGE);
		progress.setHeight(15, Unit.PIXELS);
		content.addComponent(progress);
		content.setComponentAlignment(progress, Alignment.TOP_CENTER);
		detailData = new Label();
		detailData.setContentMode(ContentMode.HTML);
		content.addComponent(detailData);
	}

	private void initDetailProgressBar() {
		detailProgress = new ProgressBar(0f);
		detailProgress.setWidth(100, Unit.PERCENTAGE);
		detailProgress.setHeight(15, Unit.PIXELS);
		content.addComponent(detailProgress);
		content.setComponentAlignment(detailProgress, Alignment.TOP_CENTER);
	}

	private final class SuperpackIntegerProgressListener implements IntegerProgressListener {
		@Override
		public void nextStep(int current, int overall) {
			UIRepaintUtil.repaint(() -> createNextStep(current, overall));
		}

		private void createNextStep(int current, int overall) {
			// A non-positive total hides the detail row and returns early, which also avoids
			// dividing by zero below.
			detailData.setVisible(overall > 0);
			detailProgress.setVisible(overall > 0);
			if (overall <= 0) {
				return;
			}
			String filenameBold = "<strong>" + currentFileName + "</strong>";
			detailData.setValue(Messages.message("import.details", filenameBold, current, overall));
			// For current 3 and overall 4 the bar shows 0.75; a current above overall is clamped
			// to 1.
			float tmpProgress = (float) current / overall;
			detailProgress.setValue(Math.min(1, tmpProgress));
		}
	}

	private final class SuperpackProgressListener implements ProgressListener {
		/**
		 * Counts the files announced since the last reset; a zero total resets it.
		 */
		private int howMany = 0;

		@Override
		public void nextFile(String filename, int totalFiles) {
			UIRepaintUtil.repaint(new Runnable() {
				@Override
				public void run() {
					if (totalFiles == 0) {
						reset();
						return;
					}
					currentFileName = StringEscapeUtils.escapeHtml4(filename);
					detailProgress.setValue(0f);
					detailData.setValue(Messages.message("import.currentFile.estimation", currentFileName));
					++howMany;
					// Clamping keeps the node description from reporting more files than the
					// total.
					if (howMany >= totalFiles) {
						howMany = totalFiles;
					}
					currentFile.setValue(packNodes.getNodeDescription(howMany, totalFiles));
					float currentProgress = progress.getValue();
					// The bar advances by a fixed share of its current value rather than by
					// howMany/totalFiles: with 4 files each call adds 0.25, and the result never
					// exceeds 1.
					float step = 1f / totalFiles;
					progress.setValue(Math.min(1, currentProgress + step));
				}

				private void reset() {
					howMany = 0;
					progress.setValue(0f);
					detailProgress.setValue(0f);
					detailData.setValue("");
				}
			});
		}


		@Override
		public void nextFile(String filename) {
			UIRepaintUtil.repaint(() -> {
				// Only the strong tags are allowed through. "<strong>a.xml</strong>" is shown bold
				// as HTML, while a name with any other '<' is fully escaped, strong tags included.
				String notFormated = filename.replace("<strong>", "");
				notFormated = notFormated.replace("</strong>", "");
				String msg = filename;
				if (notFormated.contains("<")) {
					msg = StringEscapeUtils.escapeHtml4(filename);
				}
				mainStep.setValue(msg);
				detailData.setVisible(false);
				detailProgress.setVisible(false);
			});

		}
	}

	private final class NextButtonListener implements Button.ClickListener {
		@SuppressWarnings("SerializableStoresNonSerializable")
		private final transient PropertiesController controller;
		private static final long serialVersionUID = -1364298568694504363L;

		private NextButtonListener(PropertiesController controller) {
			this.controller = controller;
		}

		@Override
		public void buttonClick(Button.ClickEvent event) {
			// On a successful replacement the pack goes on through processPack; on failure the
			// error is shown and Next is disabled, leaving only Cancel.
			if (controller.replacePropertiesInConfig()) {
					guiImporter.processPack(currentProfileCode);
				} else {
					Notification.show(Messages.message("superpack.dialog.propertiesReplacementProblem"), Notification.Type.ERROR_MESSAGE);
					event.getButton().setEnabled(false);
				}
		}
	}

	class ImportTask implements Runnable {
		private SecurityContext sc;
		private UI ui;

		ImportTask(SecurityContext sc, UI ui) {
			this.sc = sc;
			this.ui = ui;
		}

		@Override
		public void run() {
			// Every exception is logged here, since nothing else observes the result of the
			// submitted Runnable.
			try {
				nestedRun();
			} catch (Exception e) {
				log.error("Import superpack exception", e);
			}
		}

		private void nestedRun() {
			// Binds the captured UI and security context to the worker thread before any import
			// code runs.
			UI.setCurrent(ui);
			SecurityHelper.setSecurityContext(sc);
			long start = System.currentTimeMillis();
			boolean showResults = false;
			try {
				// Reached only if execute returns normally, so the finish state and the results
				// dialog are shown only after success.
				packNodes.execute(superpackFile);
				showResults = true;
				ui.access(this::changeToFinishState);
			} catch (PackImportOnSystemErrorException e) {
				log.error("", e);
				showResults = true;
				packNodes.setInterruptedBySystem(e.getMessage());
			} catch (PackImportOnBusinessException e) {
				log.error("", e);
				showResults = true;
				packNodes.setBusinessErrorOnPack(e.getMessage());
			} catch (Exception e) {
				log.error("", e);
				ui.access(() -> guiImporter.presentProblemMessageAndStop(Messages.message("superpack.dialog.processProblem", e.getMessage())));
			} finally {
				// Integer division gives whole seconds: 2500 ms is logged as 2.
				log.info("Total import time: {}", (System.currentTimeMillis() - start) / 1000);
				if (showResults) {
					ui.access(() -> displayImportResults(packNodes.getImportStatus()));
				}
				// Fired on every outcome, including failures.
				eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());
				// Polling is switched off through ui.access because this code runs on the worker
				// thread.
				ui.access(() -> ui.setPollInterval(-1));
				// Clears the context so a reused executor thread does not keep this user's
				// security context.
				SecurityHelper.resetSecurityContext();
			}
		}

		private void changeToFinishState() {
			cancelBtn.setVisible(false);
			progress.setValue(1f);
			currentFile.setValue(Messages.message("import.success"));
		}
	}

	private void displayImportResults(PackImportStatus result) {
		// Closing the result dialog closes this window, which in turn runs closeAction's cleanup.
		new SuperpackImportResultDialog(result, this::close).open();
	}
}
