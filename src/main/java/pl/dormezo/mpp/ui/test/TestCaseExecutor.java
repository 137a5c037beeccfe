package pl.dormezo.mpp.ui.test;

import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;

/**
 * Executor of bulk test cases execution.
 *
 */
class TestCaseExecutor extends Thread {
    private static final Logger log = LoggerFactory.getLogger(TestCaseExecutor.class);

    private final BatchTesterPresenter presenter;
    private final SecurityContext sc;
    private final UI ui;
    private final ToleranceComponent toleranceComponent;

    /**
     * Creates a new test case runner.
     *
     * @param toleranceComponent component for active verification configuration
     */
    TestCaseExecutor(BatchTesterPresenter presenter, SecurityContext sc, UI ui, ToleranceComponent toleranceComponent) {
        this.presenter = presenter;
        this.sc = sc;
        this.ui = ui;
        this.toleranceComponent = toleranceComponent;
    }

    @Override
    public void run() {
        // The finally block clears the security context and unbinds the session even when a test
        // throws, so the thread leaves nothing bound behind.
        try {
            initSecurityContext();
            WorkSession session = presenter.getWorkSession();
            // runTestCase needs the presenter's work session on this thread, so it is bound before
            // any test runs.
            SessionManager.bind(session);
            executeTestCases();
        } finally {
            SecurityHelper.resetSecurityContext();
            SessionManager.unbind();
        }
    }

    /**
     * Initializes spring's security context holder. As this thread is not handled by security filters we need to put security context to it manually.
     * Also make vaadin UI accessible from other threads. For this purpose {@link UI#setCurrent(UI)} method is invoked.
     */
    private void initSecurityContext() {
        SecurityHelper.setSecurityContext(sc);
        UI.setCurrent(ui);
    }

    @LogExecutionTime
    private void executeTestCases() {
        presenter.executionStarted();

        // Copied so the loop runs over a fixed snapshot. The total stays the one taken at the
        // start.
        List<TestCaseWithResult> list = new ArrayList<>(presenter.getTestCases());
        int total = list.size();

        log.info("starting mass test case execution, tests={}", total);
        // The stop flag is checked before each test. A test that is already running finishes, and
        // executionEnded is still called after a stop.
        for (int i = 0; i < total && !presenter.shouldStopExecution(); i++) {
            TestCaseWithResult testCaseWithResult = list.get(i);
            testCaseWithResult.setTestResult(presenter.runTestCase(testCaseWithResult, toleranceComponent));
            // Progress is reported with the zero-based index and the total.
            presenter.testCaseExecutedAction(i, total);
        }
        log.info("finished mass test case");

        // Not reached when a test throws; only the cleanup in run's finally happens then.
        presenter.executionEnded();
    }
}
