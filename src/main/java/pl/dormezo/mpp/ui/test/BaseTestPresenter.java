package pl.dormezo.mpp.ui.test;

import com.vaadin.ui.UI;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.function.rhino.FunctionArgumentService;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.util.ui.popup.PickableDataManager;

/**
 * Base presenter for test views. Contains the shared test operations.
 */
public abstract class BaseTestPresenter implements PickableDataManager<TestDescriptor> {
    @Autowired
    protected TestRepository testRepository;

    @Autowired
    private FunctionArgumentService functionArgumentService;

    @Autowired
    private WorkSessionBinder sessionBinder;

    @Autowired
    private WorkSessionService workSessionService;

    public FileTestCaseImporterWindow importerWindow;

    protected abstract String getCurrentProfileCode();

    protected List<TestDescriptor> getAvailableTestCases() {
        return testRepository.getAvailableTestCases();
    }

    /**
     * Export test cases with their results to the output stream.
     *
     * @param outputStream  target stream.
     * @param configuration configuration used to write the output.
     */
    protected abstract void exportTestCasesWithResults(OutputStream outputStream, TestElementReaderWriterConfig configuration);

    /**
     * Start thread with importing test cases from file thread with Security context and work session.
     *
     * @param inputStream  file with test cases.
     * @param importerWindow  importerWindow
     */
    void importTestCasesFromFile(InputStream inputStream, FileTestCaseImporterWindow importerWindow) {
        // Stored before the thread starts so the import can reach the window.
        this.importerWindow = importerWindow;
        // The security context, UI and work session are captured on the calling thread and passed
        // in as arguments. UI.getCurrent() is bound to the request thread and would not be
        // available inside the new thread.
        SecurityContext sc = SecurityHelper.getSecurityContext();
        UI ui = UI.getCurrent();
        WorkSession session = workSessionService.getWorkSession(false);

        // Runs on a new unpooled thread, so this method returns before the import finishes.
        new Thread(() -> tryReadTestCasesFromFile(inputStream, sc, ui, session)).start();
    }

    /**
     *  Execute thread with importing test cases from file with work session.
     *
     * @param inputStream  file with test cases.
     * @param sc security context
     * @param ui vaadin ui
     * @param session session
     */
    protected abstract void tryReadTestCasesFromFile(InputStream inputStream, SecurityContext sc, UI ui, WorkSession session);

    public void removeTestCase(TestDescriptor descriptor) {
        testRepository.removeTestCase(descriptor.getId());
    }

    List<TestDescriptor> getAvailableTestPackages() {
        return testRepository.getAvailableTestPackages().stream()
                .map(p -> new TestDescriptor(p.getId(), p.getName(), p.getModifiedBy(), p.getModifiedDate()))
                .collect(Collectors.toList());
    }

    void removeTestPackage(TestDescriptor descriptor) {
        testRepository.removeTestPackage(descriptor.getId());
    }

    /**
     * Fill args types.
     * @param testCase - test case.
     */
    protected void fillFunctionArgumentsTypes(TestCase testCase) {
        // Only elements of the function type need argument types. The list is collected before the
        // session is bound.
        List<TestElement> functions = testCase.getTestElements().stream()
                .filter(input -> TestElement.ELEMENT_TYPE_FUNCTION.equals(input.getType()))
                .collect(Collectors.toList());
        // Argument types are filled within a bound work session, using the current profile code.
        sessionBinder.executeWithBoundSession(false, () ->
                functions.forEach(f -> functionArgumentService.fillArgumentsTypes(
                        f.getName(), f.getFunctionArguments(), getCurrentProfileCode())));
    }

    /**
     * Retrieve test case from event param.
     * @param parameters - event param.
     * @return Test case associated with params.
     */
    protected TestCase getTestCaseFromEventParameters(Object parameters) {
        // A null parameter object gives null. Any other object that is not ShowEventParameters
        // fails the cast.
        ShowEventParameters params = (ShowEventParameters) parameters;
        Object other = params != null ? params.getOther() : null;
        // A test case with a result is unwrapped to its test case. Any other payload gives null.
        if (other instanceof TestCaseWithResult) {
            return ((TestCaseWithResult) other).getTestCase();
        } else if (other instanceof TestCase) {
            return (TestCase) other;
        } else {
            return null;
        }
    }

    public void setImporterWindow(FileTestCaseImporterWindow importerWindow) {
        this.importerWindow = importerWindow;
    }
}
