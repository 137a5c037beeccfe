/*
 * Manages the batch test runner screen through a working list of test cases paired with their
 * results. The list can be filled from a saved test package, from single saved cases, or by file
 * import. It can be saved as a package or exported to a stream. File import binds the given
 * security context, UI and work session. The reader then calls back testCaseRead for each case and
 * ends with readingSucceed or readingFailed. Runs are handed to a TestCaseExecutor, and the
 * volatile stop flag lets the UI cancel one. The config field holds the verification type and
 * tolerance used to reset the view.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.service.test.TestElementReadingHandler;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.test.VerificationType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.packaging.reader.BatchTesterReader;
import pl.dormezo.mpp.mp.test.packaging.writer.BatchTesterWriter;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.test.designer.TestCaseDesignerPresenter;
import pl.dormezo.mpp.utils.BigDecimalValidator;

/**
 * UI-scoped, so each Vaadin UI gets its own presenter, with its own list, config and view.
 */
@UIScope
@SpringComponent
@Navigateable("/testRunner")
public class BatchTesterPresenter extends BaseTestPresenter implements ShowablePresenter, TestElementReadingHandler {

	private static final Logger log = LoggerFactory.getLogger(BatchTesterPresenter.class);

	private final EventBus eventBus;
	private final GuiStorage guiStorage;
	private final TestRunningService runner;
	private final BatchTesterReader batchTesterReader;
	private final BatchTesterWriter batchTesterWriter;
	private final WorkSessionService workSessionService;

	/**
	 * The same list object is handed to the view, the writer and the executor through
	 * getTestCases. Methods here clear or mutate it in place and never reassign it.
	 */
	private List<TestCaseWithResult> testCases = new ArrayList<>();
	/**
	 * Volatile because stopTestCasesExecution sets it, while shouldStopExecution may be polled
	 * from the executor thread started in startTestCasesExecution.
	 */
	private volatile boolean shouldStopExecution = false;
	/**
	 * Stays null until removeAllTestCases, selectAction or setVerificationType assigns it.
	 * setTolerance dereferences it, so one of those must run first.
	 */
	private TestElementReaderWriterConfig config;

	/**
	 * Created lazily in showView. removeAllTestCases, removeTestCases, selectAction and the
	 * reading callbacks dereference it without a null check.
	 */
	private BatchTesterView view = null;

	public BatchTesterPresenter(TestRunningService runner, BatchTesterReader batchTesterReader, WorkSessionService workSessionService, EventBus eventBus, GuiStorage guiStorage, BatchTesterWriter batchTesterWriter) {
		this.eventBus = eventBus;
		this.guiStorage = guiStorage;
		this.runner = runner;
		this.batchTesterReader = batchTesterReader;
		this.batchTesterWriter = batchTesterWriter;
		this.workSessionService = workSessionService;
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	@Override
	public void tryReadTestCasesFromFile(InputStream input, SecurityContext sc, UI ui, WorkSession session) {
		log.debug("start read test cases");
		try {
			// Binds the caller's security context, UI and work session before reading. The reader
			// and the testCaseRead callbacks then run with them, and the profile code is looked up
			// after binding.
			SecurityHelper.setSecurityContext(sc);
			UI.setCurrent(ui);
			SessionManager.bind(session);
			batchTesterReader.read(input, this, getCurrentProfileCode());
		} finally {
			// Runs even if the read throws. Only the security context and session are undone here;
			// UI.current is left as set.
			SecurityHelper.resetSecurityContext();
			SessionManager.unbind();
		}
	}

	@Override
	public void exportTestCasesWithResults(OutputStream os, TestElementReaderWriterConfig config) {
		// Writes the whole list using the config passed in, not the presenter's own config field.
		batchTesterWriter.write(os, testCases, config);
	}

	/**
	 * Loads the case for the current profile and appends it. There is no duplicate check, so
	 * adding the same descriptor twice gives two entries.
	 */
	TestCaseWithResult addSavedTestCase(TestDescriptor desc) {
		TestCase tc = testRepository.getTestCaseById(desc.getId(), getCurrentProfileCode());
		TestCaseWithResult tcwr = new TestCaseWithResult(tc);
		testCases.add(tcwr);
		return tcwr;
	}

	void removeAllTestCases() {
		testCases.clear();
		// Clearing also resets verification to NO_TOLERANCE, dropping any tolerance set before.
		config = new TestElementReaderWriterConfig(VerificationType.NO_TOLERANCE);
		view.resetView(testCases, config);
	}

	private List<TestCase> getTestCasesList() {
		List<TestCase> tcs = new ArrayList<>();
		for (TestCaseWithResult tcwr : testCases) {
			tcs.add(tcwr.getTestCase());
		}
		return tcs;
	}

	void removeTestCases(Collection<TestCaseWithResult> cases) {
		// Removal relies on the equality of TestCaseWithResult; only the list is refreshed, not
		// the whole view.
		testCases.removeAll(cases);
		view.refreshList();
	}

	void openTestCaseInDesigner(TestCaseWithResult testCaseWithResult) {
		// Argument types are filled in before the designer is shown, so it receives a prepared
		// test case.
		fillFunctionArgumentsTypes(testCaseWithResult.getTestCase());
		eventBus.fireEvent(Event.newShowEvent(TestCaseDesignerPresenter.class, testCaseWithResult));
	}

	boolean existWithName(String name) {
		return testRepository.existsTestPackageWithName(name);
	}

	public void save(String name) {
		try {
			// Only the test cases are saved; results held in the wrappers are dropped. Any
			// exception is logged and reported to the user rather than rethrown.
			testRepository.saveTestPackage(name, getTestCasesList());
			Warnings.showInfo(Messages.message("common.success"), Messages.message("test.runner.save.success", name));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Warnings.showError(Messages.message("common.error"), Messages.message("test.runner.save.error", e.getLocalizedMessage()));
		}
	}

	@Override
	public Collection<TestDescriptor> getItems() {
		return getAvailableTestPackages();
	}

	@Override
	public void removeItem(TestDescriptor item) {
		removeTestPackage(item);
	}

	@Override
	public void selectAction(TestDescriptor descriptor) {
		try {
			List<TestCase> cases = testRepository.getTestPackageById(descriptor.getId(), getCurrentProfileCode());
			// Replaces the list with the package's cases as fresh wrappers without results. An
			// existing config is kept across package loads.
			testCases.clear();
			for (TestCase tc : cases) {
				testCases.add(new TestCaseWithResult(tc));
			}

			view.setName(descriptor.getName());
			if (config == null) {
				config = new TestElementReaderWriterConfig(VerificationType.NO_TOLERANCE);
			}
			view.resetView(testCases, config);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// On failure the list is emptied and config reset, so no partly loaded package stays
			// on screen.
			removeAllTestCases();
			Warnings.showError(Messages.message("common.error"), Messages.message("test.runner.open.error", e.getLocalizedMessage()));
		}
	}

	void startTestCasesExecution(ToleranceComponent toleranceComponent) {
		// Cleared first so a stop requested during an earlier run does not cancel the new one at
		// once.
		shouldStopExecution = false;
		// The security context and current UI are captured on the calling thread and passed to the
		// executor.
		SecurityContext sc = SecurityHelper.getSecurityContext();
		new TestCaseExecutor(this, sc, UI.getCurrent(), toleranceComponent).start();
	}

	void stopTestCasesExecution() {
		shouldStopExecution = true;
	}

	public void testCaseRead(TestCase testCase, int idx, int totalCount) {
		TestCaseWithResult testCaseWithResult = new TestCaseWithResult(testCase);
		testCases.add(testCaseWithResult);
		// Reports progress only for every tenth index. For example, idx 20 of 50 gives 0.4, and
		// idx 0 reports 0.
		if (idx%10==0)
			importerWindow.updateReadingStatus((float) idx / (float) totalCount);
	}

	public void readingSucceed(int readCount) {
		importerWindow.closeWithMessage(Messages.message("test.runner.import.success.title"), Messages.message("test.runner.import.success.message", readCount));
		// The import window reference is dropped after closing; the view then shows the cases
		// read.
		importerWindow = null;
		view.resetView(testCases, config);
	}

	/**
	 * Cases read before the failure stay in the list and are shown, since nothing removes them.
	 */
	public void readingFailed(Throwable e, int readCount) {
		importerWindow.closeWithMessage(Messages.message("test.runner.import.error"), e.getLocalizedMessage());
		log.error(e.getMessage(), e);
		importerWindow = null;
		view.resetView(testCases, config);
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// Without read rights, navigation is marked forbidden and no view is built.
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbidden(true);
			return;
		}

		// The view is reused on later shows, and only its list is refreshed.
		view = view == null ? new BatchTesterView(this) : view;
		view.refreshList();
		UIUtils.setMainContent(view);
	}

	public void setTolerance(String tolerance) {
		// An invalid string leaves config untouched. A valid one first moves NO_TOLERANCE to
		// PERCENT, so the tolerance has a type that uses it. For example, NO_TOLERANCE with "0.5"
		// becomes PERCENT with 0.5, while other types keep their type.
		if (BigDecimalValidator.isValid(tolerance)) {
			setCompatibleConfig();
			config = config.withTolerance(tolerance);
		} else {
			log.error("invalid tolerance skip during import: {}", tolerance);
		}
	}

	private void setCompatibleConfig() {
		if (config.getVerificationType() == VerificationType.NO_TOLERANCE) {
			config = new TestElementReaderWriterConfig(VerificationType.PERCENT);
		}
	}

	public void setVerificationType(VerificationType verificationType) {
		// Builds a fresh config from the type alone, so a tolerance set earlier is lost. Call this
		// before setTolerance when both are needed.
		config = new TestElementReaderWriterConfig(verificationType);
	}

	List<TestCaseWithResult> getTestCases() {
		return testCases;
	}

	WorkSession getWorkSession() {
		return workSessionService.getWorkSession(false);
	}

	void executionStarted() {
		// These executor callbacks do nothing until showView has created the view.
		if(view != null)
			view.executionStarted();
	}

	void testCaseExecutedAction(int idx, int total) {
		if(view != null)
			view.testCaseExecuted(idx, total);
	}

	void executionEnded() {
		if(view != null)
			view.executionEnded();
	}

	boolean shouldStopExecution() {
		return shouldStopExecution;
	}

	TestCaseResult runTestCase(TestCaseWithResult testCase, ToleranceComponent toleranceComponent) {
		// Verification flag and tolerance come from the component at call time. The profile code
		// is read from guiStorage, as in getCurrentProfileCode.
		return runner.runTestCase(testCase.getTestCase(), toleranceComponent.isVerificationActive(), toleranceComponent.getSimulationTolerance(), guiStorage.getCurrentProfileCode());
	}

	@Override
	public String getCurrentProfileCode() {
		return guiStorage.getCurrentProfileCode();
	}
}
