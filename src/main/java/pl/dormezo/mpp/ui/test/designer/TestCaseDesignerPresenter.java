/*
 * Vaadin presenter, one per UI, behind the test case designer screen. showView builds a
 * TestCaseDesignerView and a TestCaseDesigner around it, and the two stay in the view and designer
 * fields. Every later action uses those fields, so showView must run first: adding or removing
 * elements, opening, saving and running cases, exporting and importing files, and creating mocking
 * functions. Opening or creating a case records a TestCaseSource and hands the current elements,
 * form properties and config to the view. File import binds a security context, UI and work
 * session for the reader, which then calls back testCaseRead, readingSucceed or readingFailed and
 * may adjust config through setVerificationType and setTolerance.
 */
package pl.dormezo.mpp.ui.test.designer;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.server.Page;
import com.vaadin.shared.Registration;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import io.oblevik.runtime.model.DomainAttribute;
import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exception.domain.DomainElementNotFoundException;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.service.test.TestElementReadingHandler;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.test.VerificationType;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.mp.test.packaging.reader.SingleTestCaseReader;
import pl.dormezo.mpp.mp.test.packaging.writer.SingleTestCaseWriter;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.HyperonEventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.function.details.EditFunctionRequest;
import pl.dormezo.mpp.ui.mp.function.details.FunctionChangeListener;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.function.details.FunctionEditPresenter;
import pl.dormezo.mpp.ui.test.BaseTestPresenter;
import pl.dormezo.mpp.ui.test.BatchTesterPresenter;
import pl.dormezo.mpp.ui.test.FileTestCaseImporterWindow;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.test.TestFormProperty;
import pl.dormezo.mpp.utils.BigDecimalValidator;

/**
 * Scoped to one Vaadin UI and reachable at "/testDesigner". It implements
 * TestElementReadingHandler so SingleTestCaseReader can report each case read and the final
 * outcome back to this presenter.
 */
@UIScope
@SpringComponent
@Navigateable("/testDesigner")
public class TestCaseDesignerPresenter extends BaseTestPresenter
        implements ShowablePresenter, HyperonEventListener, TestElementReadingHandler {
    private static final Logger log = LoggerFactory.getLogger(TestCaseDesignerPresenter.class);
    /**
     * Message key for error notification titles, shared by warnings and errors.
     */
    private static final String COMMON_ERROR_MESSAGE = "common.error";
    /**
     * Message key for success notification titles.
     */
    private static final String COMMON_SUCCESS_MESSAGE = "common.success";
    @Autowired
    private MpService mpService;
    @Autowired
    private ContextTypesDefinitionService service;
    @Autowired
    private TestRunningService testRunner;
    @Autowired
    private EventBus eventBus;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private TagService tagService;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private DomainCacheService dcService;

    /**
     * Runs lambdas with a work session bound, for lookups through perspectiveProvider.
     */
    @Autowired
    private WorkSessionBinder bindHelperService;

    @Autowired
    private GuiStorage guiStorage;
    /**
     * Writer used only by the export of the current test case with its result.
     */
    @Autowired
    private SingleTestCaseWriter readerWriter;

    @Autowired
    private SingleTestCaseReader singleTestCaseReader;

    /**
     * Created anew in showTestCaseView; stays null until showView has run once without
     * NAVIGATED_BACK.
     */
    private TestCaseDesigner designer;
    /**
     * DESIGNER when the case was created or opened here, RUNNER when it arrived with a result in
     * the show event.
     */
    private TestCaseSource testCaseSource;
    /**
     * Reader/writer config given to the view on open; the import callbacks setVerificationType and
     * setTolerance replace it.
     */
    private TestElementReaderWriterConfig config;
    private TestCaseDesignerView view = null;
    /**
     * Security context of the thread that constructed the bean; onEvent installs it while it
     * reloads the view.
     */
    private SecurityContext sc = SecurityContextHolder.getContext();

    /**
     * Tag name that marks mocking functions: getMockingFunctions lists functions carrying it, and
     * newMockingFunctionFor attaches it.
     */
    private static final String TEST_ARGUMENT_PROVIDER_CATEGORY = "TestArgumentProvider";
    /**
     * Static, so the message is resolved once, when the class is initialised.
     */
    private static final String TEST_ARGUMENT_PROVIDER_CATEGORY_DESCRIPTION =
            message("test.designer.argumentProviderDescription");

    /**
     * Registered after injection and unregistered before destruction, so onEvent gets global
     * events only while the bean lives.
     */
    @PostConstruct
    public void registerAsListeners() {
        eventBusGlobal.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBusGlobal.unregister(this);
    }

    @Override
    public Collection<TestDescriptor> getItems() {
        return getAvailableTestCases();
    }

    @Override
    public void removeItem(TestDescriptor item) {
        removeTestCase(item);
    }

    @Override
    public void onEvent(Event event) {
        // Reacts only to reload events sent by the logged-in user or under the literal source id
        // "PUBLISH". The stored context is installed for the reload, and the finally block
        // restores the caller's context even if the reload throws.
        if ((event.getType() == Event.Type.PAR_FUN_CHANGE_TO_RELOAD) && isSendByMeOrPublish(event.getSourceId())) {
            SecurityContext previous = SecurityContextHolder.getContext();
            SecurityContextHolder.setContext(sc);
            try {
                view.reloadAvailableElements();
            } finally {
                SecurityContextHolder.setContext(previous);
            }
        }
    }

    /**
     * Casts the stored principal to MppUserDetails and compares its username with the event's
     * source id; StringUtils.equals gives false for a null source id.
     */
    private boolean isSendByMeOrPublish(String sourceId) {
        Authentication auth = sc.getAuthentication();
        String login = ((MppUserDetails) auth.getPrincipal()).getUsername();
        return StringUtils.equals(login, sourceId) || StringUtils.equals("PUBLISH", sourceId);
    }

    /**
     * Elements offered for adding, limited to the current profile.
     */
    List<MpElementDecorator<?>> getAvailableElements() {
        return MpElementDecorator.getAvailableElements(mpService, getCurrentProfileCode());
    }

    boolean existsTestCaseWithName(String name) {
        return testRepository.existsTestCaseWithName(name);
    }

    /**
     * Deletes through the inherited logic first, so the success notice shows only when that call
     * returns normally.
     */
    @Override
    public void removeTestCase(TestDescriptor descriptor) {
        super.removeTestCase(descriptor);
        Warnings.showInfo(message(COMMON_SUCCESS_MESSAGE),
                message("test.designer.caseDeleted", descriptor.getName()));
    }

    /**
     * Duplicates are checked on the pair of type label and name. Adding function "x" twice is
     * rejected, but a function "x" and a parameter "x" can both be added.
     */
    void addTestElement(MpElementDecorator<?> descriptor) {
        String elementName = descriptor.getName();
        String elementType = getElementType(descriptor);
        if (designer.containsTestElement(elementType, elementName)) {
            Warnings.showWarning(message(COMMON_ERROR_MESSAGE),
                    message("test.designer.elementAlreadyUsed", elementName, elementType));
        } else {
            addProperObjectToTest(descriptor);
        }
    }

    /**
     * Dispatches on the decorator subclass; a decorator of any other kind matches no branch and
     * adds nothing.
     */
    private void addProperObjectToTest(MpElementDecorator<?> descriptor) {
        if (descriptor instanceof MpElementDecorator.FunctionDecorator) {
            designer.addFunctionToTest(((MpElementDecorator.FunctionDecorator) descriptor).getInstance());
        } else if (descriptor instanceof MpElementDecorator.ParameterDecorator) {
            designer.addParameterToTest(((MpElementDecorator.ParameterDecorator) descriptor).getInstance());
        } else if (descriptor instanceof MpElementDecorator.AttributeDecorator) {
            designer.addAttributeToTest(((DomainAttribute) descriptor.getInstance()));
        }
    }

    /**
     * Label used in the duplicate check and in the warning text; every decorator that is neither a
     * function nor a parameter gets "attribute".
     */
    private String getElementType(MpElementDecorator<?> descriptor) {
        if (descriptor instanceof MpElementDecorator.FunctionDecorator) {
            return "function";
        } else if (descriptor instanceof MpElementDecorator.ParameterDecorator) {
            return "parameter";
        } else {
            return "attribute";
        }
    }

    void removeTestElement(TestElement element) {
        designer.removeTestElement(element);
    }

    void removeTestArgument(TestArgument argument) {
        designer.removeTestArgument(argument);
    }

    TestElementResult getTestElementResult(TestElement element) {
        return designer.getTestElementResult(element);
    }

    String getTestCaseName() {
        return designer.getTestCase().getName();
    }

    /**
     * Catches any exception from saving, logs it and shows its localized message; the success
     * notice appears only when the save completes.
     */
    void saveTestCase(String testName, ColumnDelimiter columnDelimiter) {
        try {
            doSaveTestCase(testName, columnDelimiter);
            Warnings.showInfo(message(COMMON_SUCCESS_MESSAGE),
                    message("test.designer.save.success", testName));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Warnings.showError(message(COMMON_ERROR_MESSAGE),
                    message("test.designer.save.error", e.getLocalizedMessage()));
        }
    }

    /**
     * The name and delimiter are written into the designer's own test case before the repository
     * call, so they remain changed in memory even if saving throws.
     */
    private void doSaveTestCase(String testName, ColumnDelimiter columnDelimiter) {
        TestCase tc = designer.getTestCase();
        tc.setName(testName);
        tc.setColumnDelimiter(columnDelimiter);
        testRepository.saveTestCase(tc);
    }

    /**
     * A null or empty element list only raises a warning. Otherwise the designer runs the case
     * with a bound work session, and a failure in view.testsDone is logged but not shown to the
     * user.
     */
    void runTestCase(boolean verify, SimulationTolerance tolerance) {
        if (CollectionUtils.isEmpty(designer.getTestElements())) {
            Warnings.showWarning(message(COMMON_ERROR_MESSAGE),
                    message("test.designer.noElementsChosen"));
        } else {
            designer.boundWorksSessionAndRunTestCase(verify, tolerance);
            try {
                view.testsDone();
            } catch (Exception ex) {
                log.error("", ex);
            }

        }
    }

    /**
     * Renames the current case and fires a show event that carries it to BatchTesterPresenter.
     */
    void backToRunner(String name) {
        TestCase tc = designer.getTestCase();
        tc.setName(name);
        eventBus.fireEvent(Event.newShowEvent(BatchTesterPresenter.class, tc));
    }

    /**
     * Loads the case by id for the current profile and fills its function argument types before
     * opening it. On any failure a fresh case is created, so the designer never keeps a
     * half-opened one. A missing domain element reports its path; other errors report their
     * localized message.
     */
    @Override
    public void selectAction(TestDescriptor descriptor) {
        try {
            TestCase tc = testRepository.getTestCaseById(descriptor.getId(), getCurrentProfileCode());
            fillFunctionArgumentsTypes(tc);
            openTestCase(tc);
        } catch (DomainElementNotFoundException e) {
            log.error(e.getMessage(), e);
            createNewTestCase();
            Warnings.showError(message(COMMON_ERROR_MESSAGE), message("test.designer.domain.element.not.found", e.getPath()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            createNewTestCase();
            Warnings.showError(message(COMMON_ERROR_MESSAGE),
                    message("test.designer.caseOpeningError", e.getLocalizedMessage()));
        }
    }


    /**
     * Marks the case as a designer case and passes the current config to the view together with
     * elements and properties.
     */
    private void openTestCase(TestCase testCase) {
        designer.openTestCase(testCase);
        testCaseSource = TestCaseSource.DESIGNER;
        view.testCaseOpened(testCaseSource, designer.getTestElements(), getTestFormProperties(), config);
    }

    /**
     * Same as openTestCase, but the designer also gets the runner's result, and the source becomes
     * RUNNER.
     */
    private void openTestCaseWithResult(TestCaseResult testCaseResult, TestCase testCase) {
        designer.openTestCaseWithResult(testCaseResult, testCase);
        testCaseSource = TestCaseSource.RUNNER;
        view.testCaseOpened(testCaseSource, designer.getTestElements(), getTestFormProperties(), config);
    }

    /**
     * Unlike opening, creation passes no config to the view.
     */
    void createNewTestCase() {
        designer.createNewTestCase();
        testCaseSource = TestCaseSource.DESIGNER;
        view.testCaseCreated(testCaseSource, designer.getTestElements(), getTestFormProperties());
    }

    /**
     * Null or empty argument collections yield a new empty mutable list.
     */
    private List<TestFormProperty> getTestFormProperties() {
        Collection<TestArgument> testArguments = designer.getTestArguments();
        if (CollectionUtils.isNotEmpty(testArguments)) {
            return addTestArgumentsToResult(testArguments);
        }
        return new ArrayList<>();
    }

    /**
     * Only arguments whose value is non-blank become form properties. For values "5", "" and "  "
     * the result holds one property.
     */
    private List<TestFormProperty> addTestArgumentsToResult(Collection<TestArgument> testArguments) {
        List<TestFormProperty> result = new ArrayList<>();
        for (TestArgument testArgument : testArguments) {
            if (StringUtils.isNotBlank(testArgument.getValue())) {
                result.add(getTestFormProperty(testArgument));
            }
        }
        return result;
    }

    /**
     * Pairs the argument with the form property that the context type definitions give for its
     * code in the current profile.
     */
    TestFormProperty getTestFormProperty(TestArgument param) {
        return new TestFormProperty(param, service.getFormProperty(param.getCode(), getCurrentProfileCode()));
    }

    /**
     * Users without any parameter read right get a warning, and navigation is marked forbidden.
     * When the parameter other is "NAVIGATED_BACK", the existing view and designer are reused;
     * otherwise both are rebuilt. Each call then sets the view as main content and adds a resize
     * listener.
     */
    @Override
    public void showView(final ShowEventParameters parameters) {
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        if (!"NAVIGATED_BACK".equals(parameters.getOther())) {
            showTestCaseView(parameters);
        }
        UIUtils.setMainContent(view);
        addBrowserResizeListener();
    }

    /**
     * The view must exist before the designer, which receives it. A test case in the parameters is
     * opened with whatever result they carry, possibly null; otherwise a blank case is created.
     */
    private void showTestCaseView(final ShowEventParameters parameters) {
        view = new TestCaseDesignerView(this);
        designer = new TestCaseDesigner(testRunner, view, bindHelperService, guiStorage.getCurrentProfileCode());
        TestCase testCase = getTestCaseFromEventParameters(parameters);
        TestCaseResult testCaseResult = getTestCaseResultFromEventParameters(parameters);
        if (testCase != null) {
            openTestCaseWithResult(testCaseResult, testCase);
        } else {
            createNewTestCase();
        }
    }

    /**
     * Casts the parameters' other object to TestCaseWithResult; a null object gives a null result.
     */
    private TestCaseResult getTestCaseResultFromEventParameters(ShowEventParameters parameters) {
        TestCaseWithResult testCaseWithResult = (TestCaseWithResult) parameters.getOther();
        return testCaseWithResult != null ? testCaseWithResult.getTestResult() : null;
    }

    /**
     * Registers a resize listener plus a one-shot bus listener. On the next SHOW event the bus
     * listener removes the resize registration and then unregisters itself, so each showView adds
     * a pair that lasts until the next navigation.
     */
    private void addBrowserResizeListener() {
        Registration registration = Page.getCurrent().addBrowserWindowResizeListener(getBrowserWindowResizeListener());
        eventBus.register(new HyperonEventListener() {
            @Override
            public void onEvent(Event event) {
                TestCaseDesignerPresenter.this.onEvent(event, registration);
                if (event.getType() == Event.Type.SHOW) {
                    eventBus.unregister(this);
                }
            }
        });
    }

    /**
     * Reads the view field when the resize happens, not when the listener is created, and marks
     * the whole view dirty inside a repaint.
     */
    private Page.BrowserWindowResizeListener getBrowserWindowResizeListener() {
        return event -> UIRepaintUtil.repaint(() -> view.markAsDirtyRecursive());
    }

    /**
     * Only a SHOW event removes the resize registration; other events leave it in place.
     */
    private void onEvent(Event event, Registration registration) {
        Event.Type type = event.getType();
        if (type == Event.Type.SHOW) {
            registration.remove();
        }
    }

    /**
     * Showing this view never changes the tree path.
     */
    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * Looks the parameter up by the element's name in the current profile, with a work session
     * bound.
     */
    ParameterDto getParameterDto(TestElement element) {
        return bindHelperService.
                computeWithBoundSession(false,
                                        () -> perspectiveProvider.getParameter(element.getName(), guiStorage.getCurrentProfileCode()));
    }

    List<TestElement> getTestElements() {
        return designer.getTestElements();
    }

    /**
     * Fetches every function with the mocking tag in one page of size Integer.MAX_VALUE and keeps
     * only their names.
     */
    List<String> getMockingFunctions() {
        return
                mpService.findFunctions(new FunctionFilter().withTags(TEST_ARGUMENT_PROVIDER_CATEGORY),
                                        PageRequest.of(0, Integer.MAX_VALUE),
                                        getCurrentProfileCode())
                        .stream()
                        .map(FunctionDto::getName)
                        .collect(Collectors.toList());
    }

    void navigateToFunction(String functionName) {
        bindHelperService.executeWithBoundSession(false, () -> navigate(functionName));
    }

    /**
     * Resolves the function by name for the current profile and opens its details; its id fills
     * both id slots of OpenElementDto.
     */
    private void navigate(String functionName) {
        FunctionDto functionDto = perspectiveProvider.getFunction(functionName, getCurrentProfileCode());
        eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class,
                                              new OpenElementDto(functionDto.getId(), functionDto.getCode(), functionDto.getId())));
    }

    /**
     * Builds an unsaved rhino function named after the argument, tags it as a mocking function and
     * gives it a Rhino implementation with the default context argument. It then opens the
     * function editor with a listener that writes the saved function's name back into the
     * argument. For formal argument "age" the name is "mock.age".
     */
    void newMockingFunctionFor(FunctionArgumentValueSource argument) {
        FunctionDto newMockingFunction = createNewMockingFunction(argument);
        TagDto mockingCategory = getMockingTag();
        newMockingFunction.addTag(mockingCategory);
        RhinoFunctionDto impl = new RhinoFunctionDto();
        impl.withArg(FunctionFormalArgumentDto.newDefaultContext());
        newMockingFunction.setImpl(impl);
        EditFunctionRequest editFunctionRequest = createFunctionRequest(argument, newMockingFunction);
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class, editFunctionRequest));
    }

    private FunctionDto createNewMockingFunction(FunctionArgumentValueSource argument) {
        FunctionDto newMockingFunction = new FunctionDto();
        newMockingFunction.setName(StringUtils.join("mock.", argument.getFormalArgumentName()));
        newMockingFunction.setType("rhino");
        return newMockingFunction;
    }

    /**
     * Reuses the tag if the tag service finds it; otherwise creates and stores it first.
     */
    private TagDto getMockingTag() {
        return tagService.get(TEST_ARGUMENT_PROVIDER_CATEGORY).orElseGet(this::createNewTag);
    }

    private TagDto createNewTag() {
        TagDto categoryDto = new TagDto();
        categoryDto.setName(TEST_ARGUMENT_PROVIDER_CATEGORY);
        categoryDto.setDescription(TEST_ARGUMENT_PROVIDER_CATEGORY_DESCRIPTION);
        tagService.add(categoryDto);
        return categoryDto;
    }

    private EditFunctionRequest createFunctionRequest(FunctionArgumentValueSource argument, FunctionDto newMockingFunction) {
        return new EditFunctionRequest(newMockingFunction, createValueChangeListener(argument));
    }

    /**
     * Looks the argument up by code when the callback fires, not when the listener is made, so the
     * value goes into whatever argument the designer holds then.
     */
    private FunctionChangeListener createValueChangeListener(final FunctionArgumentValueSource argument) {
        return (function) -> {
            final TestArgument modified = designer.getTestArgument(argument.getCode());
            holdResult(function, modified);
        };
    }

    /**
     * A null function clears the value to null; either way the designer is told the argument
     * changed.
     */
    private void holdResult(FunctionDto eventValue, final TestArgument modified) {
        final String valueName = (eventValue == null) ? null : eventValue.getName();
        modified.setValue(valueName);
        designer.fireParameterModified(modified);
    }

    List<DomainAttribute> getAvailableAttributes() {
        return dcService.findAllAttributesForCurrentProfileCode(getCurrentProfileCode());
    }

    ColumnDelimiter getColumnDelimiterFromTestCase() {
        return designer.getTestCase().getColumnDelimiter();
    }

    /**
     * Stores the delimiter on the case and then has the view reformat expected values to match it.
     */
    void updateColumnDelimiter(ColumnDelimiter columnDelimiter) {
        designer.getTestCase().setColumnDelimiter(columnDelimiter);
        view.reformatExpectedValues(columnDelimiter);
    }


    @Override
    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    void importerWindowOpened(FileTestCaseImporterWindow importerView) {
        importerWindow = importerView;
    }

    /**
     * Exports a single entry: the designer's current case paired with its latest result.
     */
    @Override
    protected void exportTestCasesWithResults(OutputStream os, TestElementReaderWriterConfig config) {
        TestCaseWithResult testCaseWithResult = new TestCaseWithResult(this.designer.getTestCase());
        testCaseWithResult.setTestResult(this.designer.getTestResult());
        readerWriter.write(os, Collections.singletonList(testCaseWithResult), config);
    }

    /**
     * The reader calls back methods that need the security context, UI and work session, so all
     * three are set on this thread before reading. The finally block resets the security context
     * and unbinds the session even when reading throws.
     */
    @Override
    public void tryReadTestCasesFromFile(InputStream input, SecurityContext sc, UI ui, WorkSession session) {
        try {
            SecurityHelper.setSecurityContext(sc);
            UI.setCurrent(ui);
            SessionManager.bind(session);
            singleTestCaseReader.read(input, this, getCurrentProfileCode());
        } finally {
            SecurityHelper.resetSecurityContext();
            SessionManager.unbind();
        }
    }

    /**
     * Each case read replaces the designer's case, so after the import the last one read is
     * current. Progress is sent only for indexes that are multiples of 10; idx 20 of 50 reports
     * 0.4.
     */
    public void testCaseRead(TestCase testCase, int idx, int totalCount) {
        designer.setTestCase(testCase);
        if (idx % 10 == 0) {
            importerWindow.updateReadingStatus(((float) idx) / totalCount);
        }
    }

    /**
     * Closes the importer window with the count read and clears the field, then reopens the
     * designer's current case inside a repaint.
     */
    public void readingSucceed(int readCount) {
        importerWindow.closeWithMessage(message("test.runner.import.success.title"),
                message("test.runner.import.success.message", readCount));
        importerWindow = null;
        UIRepaintUtil.repaint(() -> openTestCase(designer.getTestCase()));
    }

    /**
     * Closes the window with the error's localized message, logs the error, clears the field and
     * reopens whatever case the designer currently holds.
     */
    public void readingFailed(Throwable e, int readCount) {
        importerWindow.closeWithMessage(message("test.runner.import.error"),
                e.getLocalizedMessage());
        log.error(e.getMessage(), e);
        importerWindow = null;
        UIRepaintUtil.repaint(() -> openTestCase(designer.getTestCase()));
    }

    /**
     * A valid tolerance first makes the verification type compatible, then is attached.
     * NO_TOLERANCE plus "0.5" becomes a PERCENT config with tolerance "0.5". An invalid value is
     * only logged and leaves config unchanged.
     */
    public void setTolerance(String tolerance) {
        if (BigDecimalValidator.isValid(tolerance)) {
            setCompatibleConfig();
            config = config.withTolerance(tolerance);
        } else {
            log.error("invalid tolerance skip during import: {}", tolerance);
        }
    }

    /**
     * Reads the current config's type, and replaces only a NO_TOLERANCE config with a new PERCENT
     * one.
     */
    private void setCompatibleConfig() {
        if (config.getVerificationType() == VerificationType.NO_TOLERANCE) {
            config = new TestElementReaderWriterConfig(VerificationType.PERCENT);
        }
    }

    /**
     * Replaces the whole config and drops any tolerance set earlier, so the verification type must
     * be set before the tolerance for both to survive.
     */
    public void setVerificationType(VerificationType verificationType) {
        config = new TestElementReaderWriterConfig(verificationType);
    }
}
