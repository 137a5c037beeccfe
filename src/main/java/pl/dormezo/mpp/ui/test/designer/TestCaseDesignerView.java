/*
 * Builds the Vaadin panel where a user assembles a test case: header buttons for import, export,
 * new, save and open; a definition area with the element picker, tolerance and column delimiter; a
 * grid of tested elements with results and editable expected values; a grid of input arguments;
 * and run and return buttons. Button and cell handlers only forward user actions to the presenter.
 * The presenter answers through the listener methods and the package-private callbacks such as
 * testCaseOpened, which mutate the mutable lists behind the two ListDataProviders and then refresh
 * them. Result cells ask the presenter for results each time they are built, so a refresh is
 * needed for new results to appear.
 */
package pl.dormezo.mpp.ui.test.designer;

import static org.apache.commons.lang3.StringUtils.isNoneBlank;
import static pl.dormezo.hyperon.ui.CSS.BOLD;
import static pl.dormezo.hyperon.ui.component.factory.Buttons.linkButton;
import static pl.dormezo.hyperon.ui.component.factory.Buttons.styledButton;
import static pl.dormezo.hyperon.ui.component.factory.GridButtons.createInfoButton;
import static pl.dormezo.hyperon.ui.component.factory.GridButtons.createRemoveButton;
import static pl.dormezo.hyperon.ui.component.factory.Grids.nestedHyperonGrid;
import static pl.dormezo.hyperon.ui.component.factory.Layouts.fullSizeVerticalLayout;
import static pl.dormezo.hyperon.ui.component.factory.Layouts.verticalLayoutWithoutMargin;
import static pl.dormezo.hyperon.ui.component.factory.TextFields.createFullSizeTextField;
import static pl.dormezo.hyperon.ui.component.factory.Warnings.showWarning;
import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.Binder;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import io.oblevik.runtime.model.DomainAttribute;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.ResultValueConverter;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.test.AbstractFileResource;
import pl.dormezo.mpp.ui.test.FileTestCaseImporterWindow;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.test.TestFormProperty;
import pl.dormezo.mpp.ui.test.TestWindowPicker;
import pl.dormezo.mpp.ui.test.TesterFileDownloader;
import pl.dormezo.mpp.ui.test.ToleranceComponent;
import pl.dormezo.mpp.ui.test.results.ErrorLogView;
import pl.dormezo.mpp.ui.test.results.TestElementParamValueResultCellGenerator;

/**
 * View of test designer.
 */
class TestCaseDesignerView extends AbstractPanelView implements TestCaseDesigner.TestCaseDesignerListener {

    private static final long serialVersionUID = -808943629485057007L;

    // Presenter
    private transient TestCaseDesignerPresenter presenter;

    private VerticalLayout mainLayout;

    private TextField nameField;

    // Tolerance
    private ToleranceComponent toleranceComponent;

    private ColumnDelimiterComponent columnDelimiterComponent;

    /**
     * Assigned while the definition section is built and later cleared and refilled by resetView
     * and reloadAvailableElements.
     */
    private ComboBox<MpElementDecorator<?>> testElementsComboBox;

    private Grid<TestElement> testElementsGrid;

    /**
     * Backed by a mutable ArrayList that the listener callbacks change through getItems(); each
     * such change must be followed by refreshAll or refresh before the grid shows it.
     */
    private ListDataProvider<TestElement> testElementDataProvider;

    /**
     * Built the same way as testElementDataProvider, but holds the rows of the input arguments
     * grid.
     */
    private ListDataProvider<TestFormProperty> testInputDataProvider;

    /**
     * Kept as a field so resetView can hide it and testCaseOpened and testCaseCreated can show it
     * again when the case came from the runner.
     */
    private Button backToRunner;

    /**
     * The order matters: toleranceComponent and presenter must be set before initMainLayout. The
     * definition section places the tolerance component, the combo box loads items from the
     * presenter, and the export resource reads both while the header buttons are created.
     */
    TestCaseDesignerView(TestCaseDesignerPresenter presenter) {
        super(Messages.message("test.designer.title"));
        toleranceComponent = new ToleranceComponent();
        this.presenter = presenter;
        initMainLayout();
    }

    /**
     * Initializes and builds up the main layout for case designer.
     */
    private void initMainLayout() {
        mainLayout = fullSizeVerticalLayout();
        initComponents();
        addComponent(mainLayout);
    }

    /**
     * Initializes all component in main layout.
     */
    private void initComponents() {
        // Sections are stacked top to bottom. The two grid sections each get expand ratio 1, so
        // they split the leftover height of the full-size layout equally, while the definition and
        // run sections keep their natural height.
        addHeaderButtons();
        mainLayout.addComponent(initTestDefinitionSection());
        VerticalLayout testElementsLayout = addTestElementsSection();
        mainLayout.addComponent(testElementsLayout);
        mainLayout.setExpandRatio(testElementsLayout, 1f);
        VerticalLayout testInputLayout = initTestInputSection();
        mainLayout.addComponent(testInputLayout);
        mainLayout.setExpandRatio(testInputLayout, 1f);
        mainLayout.addComponent(initRunTestCaseSection());

    }

    /**
     * Creates and adds the header buttons "Import", "Export", "New", "Save", "Open" to the panel.
     */
    private void addHeaderButtons() {
        addButton(createImportButton());
        addButton(createFileDownloaderButton());
        addButton(createAddButton());
        addButton(createSaveButton());
        addButton(createOpenButton());
        buildButtons();
    }

    private Button createImportButton() {
        return PanelButtons.createImportButtonWithBasicStyle(message("common.import"),
                event -> importTestCase()
        );
    }

    /**
     * Import test case view
     */
    private void importTestCase() {
        // A confirmation dialog appears only when importing could overwrite something. Declining
        // closes it and leaves the view unchanged; with nothing filled in, the importer opens at
        // once.
        if (areTestFieldsFilled()) {
            ConfirmDialogBox.openConfirmSmallDialog(
                    message("test.designer.overrideTitle"),
                    message("test.designer.overrideMessage"),
                    result -> {
                        if (result) {
                            importTestCaseFromFile();
                        }
                    });
        } else {
            importTestCaseFromFile();
        }
    }

    private void importTestCaseFromFile() {
        // The importer window gets the presenter so it can deliver the imported case. The
        // presenter is told about the window only after it has been opened.
        FileTestCaseImporterWindow importerView = new FileTestCaseImporterWindow(presenter);
        importerView.open();
        presenter.importerWindowOpened(importerView);
    }

    /**
     * Checks if at least one field is filled
     *
     * @return true if at least one test field is filled, otherwise false
     */
    private boolean areTestFieldsFilled() {
        // True when any one of four checks holds: a non-blank name, a filled tolerance, at least
        // one element row or at least one input row. For example, a name of "  ", an unfilled
        // tolerance and two empty grids give false.
        return isNoneBlank(nameField.getValue()) || toleranceComponent.isFiled()
                || CollectionUtils.isNotEmpty(testElementDataProvider.getItems())
                || CollectionUtils.isNotEmpty(testInputDataProvider.getItems());
    }

    /**
     * Creates an export button for downloading file to the user's local filesystem.
     *
     * @return {@link Button}
     */
    private Button createFileDownloaderButton() {
        Button fileDownloaderButton = PanelButtons.createExportButtonWithoutShortcuts(message("common.export"));

        // The download resource is created once, here, and the FileDownloader extension ties it to
        // the button. Clicking therefore streams whatever TestCaseFileResource produces at that
        // moment, with no separate click listener.
        FileDownloader fileDownloader = new TesterFileDownloader(new TestCaseFileResource());
        fileDownloader.extend(fileDownloaderButton);
        return fileDownloaderButton;
    }

    /**
     * Creates the button for creating a new test case.
     *
     * @return {@link Button}
     */
    private Button createAddButton() {
        Button button = PanelButtons.createAddButton(event -> createNewTestDefinition(), message("common.new"));
        button.setDescription(message("test.designer.tooltips.new"));
        return button;
    }

    /**
     * Creates a simple save button for a test case.
     *
     * @return {@link Button}
     */
    private Button createSaveButton() {
        Button button = PanelButtons.createSimpleSaveButton(event -> save(), message("common.save"));
        button.setDescription(message("test.designer.tooltips.save"));
        return button;
    }

    /**
     * Creates the button for opening a test case.
     *
     * @return {@link Button}
     */
    private Button createOpenButton() {
        Button button = PanelButtons.createOpenButton(event -> open(), message("common.open"));
        button.setDescription(message("test.designer.tooltips.open"));
        return button;
    }

    /**
     * The 2x3 grid puts the element picker, the verification/tolerance row and the delimiter
     * selector in column 0, rows 0 to 2, and the case name in column 1, row 0. The other cells of
     * column 1 stay empty.
     */
    private GridLayout initTestDefinitionSection() {
        GridLayout testHeaderLayout = createDefinitionLayout();

        HorizontalLayout selectedElementLayout = createAvailableElementsSection();
        testHeaderLayout.addComponent(selectedElementLayout, 0, 0);
        testHeaderLayout.setComponentAlignment(selectedElementLayout, Alignment.TOP_LEFT);

        HorizontalLayout verifyLayout = new HorizontalLayout();
        verifyLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        verifyLayout.addComponent(createResultVerificationLabel());
        verifyLayout.addComponent(toleranceComponent);
        testHeaderLayout.addComponent(verifyLayout, 0, 1);

        // The selected delimiter from this component is what save passes to the presenter.
        columnDelimiterComponent = new ColumnDelimiterComponent(presenter);
        testHeaderLayout.addComponent(columnDelimiterComponent, 0, 2);


        HorizontalLayout testNameLayout = createTestNameLayout();
        testHeaderLayout.addComponent(testNameLayout, 1, 0);
        testHeaderLayout.setComponentAlignment(testNameLayout, Alignment.TOP_RIGHT);

        return testHeaderLayout;
    }

    private HorizontalLayout createTestNameLayout() {
        HorizontalLayout testNameLayout = new HorizontalLayout();
        testNameLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);

        Label label = new Label(message("test.designer.caseName"));
        testNameLayout.addComponent(label);

        // The single source of the case name for save, the return button and areTestFieldsFilled;
        // resetView clears it.
        nameField = new TextField();
        nameField.setWidth(300, Unit.PIXELS);
        testNameLayout.addComponent(nameField);
        return testNameLayout;
    }

    private Label createResultVerificationLabel() {
        Label label = new Label(message("test.runner.verifyResult"));
        label.setWidth(150, Unit.PIXELS);
        return label;
    }

    /**
     * Creates the section with available elements and buttons for adding them to the test case.
     *
     * @return {@link HorizontalLayout}
     */
    private HorizontalLayout createAvailableElementsSection() {
        HorizontalLayout selectedElementLayout = new HorizontalLayout();
        selectedElementLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        selectedElementLayout.addComponent(createAvailableElementsLabel());
        testElementsComboBox = createElementsComboBox();
        selectedElementLayout.addComponent(testElementsComboBox);
        selectedElementLayout.addComponent(createAddElementButton());
        selectedElementLayout.addComponent(createAddAttributeButton());
        return selectedElementLayout;
    }

    /**
     * Creates main layout for test case definition section.
     *
     * @return {@link GridLayout}
     */
    private GridLayout createDefinitionLayout() {
        GridLayout testHeaderLayout = new GridLayout(2, 3);
        testHeaderLayout.setSpacing(true);
        testHeaderLayout.setWidth(100, Unit.PERCENTAGE);
        return testHeaderLayout;

    }

    /**
     * Creates label for available elements combo box.
     *
     * @return {@link Label}
     */
    private Label createAvailableElementsLabel() {
        Label label = new Label(message("test.designer.availableElements"));
        label.setWidth(150, Unit.PIXELS);
        return label;
    }

    /**
     * Creates combo box for all available elements. User can select one element from combo box.
     *
     * @return {@link ComboBox}
     */
    private ComboBox<MpElementDecorator<?>> createElementsComboBox() {
        ComboBox<MpElementDecorator<?>> elementsComboBox = new ComboBox<>();
        elementsComboBox.setWidth(500, Unit.PIXELS);
        elementsComboBox.setItemCaptionGenerator(MpElementDecorator::getName);
        // The items are loaded from the presenter once, at build time. reloadAvailableElements
        // must be called for later changes to show.
        elementsComboBox.setItems(presenter.getAvailableElements());
        return elementsComboBox;
    }

    /**
     * Creates button for adding element to test.
     *
     * @return {@link Button}
     */
    private Button createAddElementButton() {
        Button button = styledButton(message("test.designer.addElement"));
        button.setDescription(message("test.designer.tooltips.addElement"));
        button.addClickListener(event -> addElementToTest());
        return button;
    }

    /**
     * Creates button for adding attribute to test.
     *
     * @return {@link Button}
     */
    private Button createAddAttributeButton() {
        Button attributeElementsField = styledButton(Icon.HAMBURGER, message("test.designer.tooltips.addElementFromDomain"));
        attributeElementsField.setDescription(message("test.designer.attribute.tooltip"));
        attributeElementsField.addClickListener(event -> displayAttributes());
        return attributeElementsField;
    }

    /**
     * With nothing selected only a warning is shown. Otherwise the presenter is asked to add the
     * element and the selection is cleared. The grid row itself is added in testElementAdded, not
     * here.
     */
    private void addElementToTest() {
        MpElementDecorator<?> selectedElement = testElementsComboBox.getValue();
        if (Objects.isNull(selectedElement)) {
            showWarning(message("common.selectionError"), message("test.designer.selectionErrorMessage"));
        } else {
            presenter.addTestElement(selectedElement);
            testElementsComboBox.clear();
        }
    }

    /**
     * Displays attributes that may be added to tested elements; the selected ones are added to the test case.
     *
     * @see AttributeSelectWindow
     */
    private void displayAttributes() {
        // When the dialog ends with a true result, each selected domain attribute is wrapped in an
        // AttributeDecorator and added through the presenter one by one. A false result adds
        // nothing.
        AttributeSelectWindow dialog =
                new AttributeSelectWindow(message("test.designer.attribute.window.title"), presenter.getAvailableAttributes());
        dialog.withHandler(result -> {
            if (result) {
                for (DomainAttribute attr : dialog.getSelectedAttributes()) {
                    presenter.addTestElement(new MpElementDecorator.AttributeDecorator(attr));
                }
            }
        });
        dialog.open();
    }

    private VerticalLayout addTestElementsSection() {
        VerticalLayout layout = verticalLayoutWithoutMargin();
        layout.setSizeFull();

        layout.addComponent(createSectionLabel(message("test.designer.elementsSection")));

        // The provider is created before the grid because createTestElementGrid binds to this
        // field.
        testElementDataProvider = new ListDataProvider<>(new ArrayList<>());
        testElementsGrid = createTestElementGrid();
        layout.addComponent(testElementsGrid);
        layout.setExpandRatio(testElementsGrid, 1f);
        return layout;
    }

    private Grid<TestElement> createTestElementGrid() {
        Grid<TestElement> testElementGrid = nestedHyperonGrid();
        testElementGrid.setSizeFull();
        addColumns(testElementGrid);
        testElementGrid.setDataProvider(testElementDataProvider);

        return testElementGrid;
    }

    /**
     * Columns, left to right: name, type, result icon, log button, result value, an uncaptioned
     * copy-result button, the editable expected value and remove. Every component column calls
     * back into this view per row.
     */
    private void addColumns(Grid<TestElement> testElementGrid) {

        testElementGrid.addColumn(TestElement::getName)
                .setCaption(message("table.column.name")).setWidth(200);
        testElementGrid.addColumn(TestElement::getType)
                .setCaption(message("table.column.type")).setWidth(90);
        testElementGrid.addComponentColumn(this::createStatusIconCell).setCaption(message("table.column.result")).setWidth(80);
        testElementGrid.addComponentColumn(this::createStatusLogCell).setCaption((message("table.column.log")))
                .setWidth(60);
        testElementGrid.addComponentColumn(this::createResultCell).setCaption(message("table.column.resultValue"))
                .setExpandRatio(1);
        testElementGrid.addComponentColumn(this::createCopyResultCell).setWidth(45);
        testElementGrid.addComponentColumn(this::createExpectedValueCell).setStyleGenerator(testElement -> "editable-child")
                .setCaption(message("table.column.expectedValue")).setSortable(false).setWidth(150);
        testElementGrid.addComponentColumn(this::createRemoveActionCell).setCaption(message("table.column.actions")).setWidth(35);
    }

    /**
     * A missing result means the element has not been run, so a plain white dot is shown with no
     * tooltip. Otherwise the dot colour comes from the result type, and the tooltip names that
     * type.
     */
    private Label createStatusIconCell(TestElement element) {
        TestElementResult elementResult = presenter.getTestElementResult(element);
        if (elementResult == null) {
            return LabelsIcon.buildWhiteDot();
        }
        Label elementResultIcon = getElementResultIcon(elementResult);
        elementResultIcon.setDescription(message("test.designer.resultIndicator.tooltip", enumMessage(elementResult.getResultType())));
        return elementResultIcon;
    }

    private Label getElementResultIcon(TestElementResult elementResult) {
        // ERROR and FAILURE share the red dot. Any result type not listed here falls back to the
        // white dot.
        switch (elementResult.getResultType()) {
            case ERROR:
            case FAILURE:
                return LabelsIcon.buildRedDot();
            case SUCCESS:
                return LabelsIcon.buildGreenDot();
            case NO_EXPECTED:
                return LabelsIcon.buildYellowDot();
            default:
                return LabelsIcon.buildWhiteDot();
        }
    }

    /**
     * Creates info button embedded to cell.
     *
     * @return {@link Button}
     */
    private Button createStatusLogCell(TestElement element) {
        // Returns null when there is no result yet, so no log button is offered before a run.
        TestElementResult elementResult = presenter.getTestElementResult(element);
        if (Objects.isNull(elementResult)) {
            return null;
        }
        Button details = createInfoButton();
        details.setDescription(message("test.designer.resultIndicator.detailsTooltip", enumMessage(elementResult.getResultType())));
        details.addClickListener(event -> showResultMessagesWindow(elementResult));
        return details;
    }

    private void showResultMessagesWindow(TestElementResult elementResult) {
        new ErrorLogView(elementResult).openWindow();
    }

    /**
     * A parameter definition is looked up only for elements of the parameter type; for every other
     * type the generator receives null.
     */
    private Component createResultCell(TestElement element) {
        TestElementResult elementResult = presenter.getTestElementResult(element);
        if (Objects.isNull(elementResult)) {
            return null;
        }
        ParameterDto parameterDefinition = null;
        if (TestElement.ELEMENT_TYPE_PARAMETER.equals(element.getType())) {
            parameterDefinition = presenter.getParameterDto(element);
        }

        return new TestElementParamValueResultCellGenerator(elementResult, parameterDefinition).generate();
    }

    private Component createCopyResultCell(TestElement element) {
        // The result is read when the cell is built, not when the button is clicked, so a click
        // uses the result as of the last grid refresh.
        TestElementResult result = presenter.getTestElementResult(element);
        Button copy = linkButton(Icon.ARROW_RIGHT);
        copy.setDescription(message("test.designer.tooltips.copyResult"));
        copy.addClickListener(event -> {
            // Without a result or a result value the click does nothing. Otherwise the value is
            // converted with the case's current delimiter, written as the expected value, and the
            // grid is rebuilt so the text field shows it.
            if (result != null && result.getResultValue() != null) {
                element.setExpectedValue(
                        ResultValueConverter.convertToString(
                                result.getResultValue(),
                                presenter.getColumnDelimiterFromTestCase()
                        )
                );
                refresh();
            }
        });
        return copy;
    }

    /**
     * The text field writes every edit straight into the element. The info button opens the
     * reformat popup with the current expected value, the delimiter and two setters, so the popup
     * can update both the visible field and the element. The field takes 80 and the button 20 of
     * the row's expand ratio.
     */
    private Component createExpectedValueCell(TestElement element) {
        HorizontalLayout columnLayout = new HorizontalLayout();
        columnLayout.setWidth(100, Unit.PERCENTAGE);
        TextField field = createFullSizeTextField();
        // The guard is needed because a Vaadin text field rejects a null value; a null expected
        // value leaves the field empty.
        if (Objects.nonNull(element.getExpectedValue())) {
            field.setValue(element.getExpectedValue());
        }
        field.addValueChangeListener(event -> element.setExpectedValue(event.getValue()));
        columnLayout.addComponent(field);
        Button infoButton = createInfoButton();
        infoButton.addClickListener(event -> {
            ReformatValueDto dto =
                    new ReformatValueDto(
                            element.getExpectedValue(),
                            presenter.getColumnDelimiterFromTestCase(),
                            field::setValue,
                            element::setExpectedValue
                    );
            new ReformatPopupComponent(dto).open();
        });
        columnLayout.addComponent(infoButton);
        columnLayout.setExpandRatio(infoButton, 20);
        columnLayout.setExpandRatio(field, 80);
        columnLayout.setComponentAlignment(infoButton, Alignment.MIDDLE_RIGHT);
        return columnLayout;
    }

    /**
     * This overload serves the element grid. The row disappears only when the presenter calls
     * testElementRemoved.
     */
    private Button createRemoveActionCell(TestElement element) {
        Button removeButton = createRemoveButton();
        removeButton.setDescription(message("test.designer.tooltips.removeElement"));
        removeButton.addClickListener(event -> presenter.removeTestElement(element));
        return removeButton;
    }

    /**
     * Setting the same provider again makes the grid fetch its rows anew and rebuild every
     * component cell. This is how expected values changed outside the text fields become visible.
     */
    private void refresh() {
        testElementsGrid.setDataProvider(testElementDataProvider);
    }

    private VerticalLayout initTestInputSection() {
        VerticalLayout layout = verticalLayoutWithoutMargin();
        layout.setSizeFull();

        layout.addComponent(createSectionLabel(message("test.designer.inputDataSection")));

        testInputDataProvider = new ListDataProvider<>(new ArrayList<>());

        Grid<TestFormProperty> testInputGrid = createTestInputGrid();
        testInputGrid.setDataProvider(testInputDataProvider);

        layout.addComponent(testInputGrid);
        layout.setExpandRatio(testInputGrid, 1f);
        return layout;
    }

    private Grid<TestFormProperty> createTestInputGrid() {
        Grid<TestFormProperty> grid = nestedHyperonGrid();
        grid.setSizeFull();
        // Columns: parameter code, parameter type, an editable value cell, the form property
        // description and remove.
        grid.addColumn(dto -> dto.getParameter().getCode())
                .setCaption(message("table.column.code")).setWidth(250);
        grid.addColumn(dto -> dto.getParameter().getType())
                .setCaption(message("table.column.type")).setWidth(100);
        grid.addComponentColumn(this::createValueCell).setCaption(message("table.column.value"))
                .setStyleGenerator(dto -> "editable-child").setExpandRatio(1);
        grid.addColumn(this::createDescriptionCell).setCaption(message("table.column.description")).setExpandRatio(2);
        grid.addComponentColumn(this::createRemoveActionCell)
                .setCaption(message("table.column.actions")).setWidth(35);
        return grid;
    }

    /**
     * Arguments without a form property get an empty description (null).
     */
    private String createDescriptionCell(TestFormProperty dto) {
        FormProperty property = dto.getProperty();
        if (property != null) {
            return property.getDescription();
        }
        return null;
    }

    /**
     * Creates component for entering argument value (for sandbox arguments and simple type function arguments) or
     * for selecting a mocking function (for complex type function arguments).
     *
     * @param dto container for an parameter
     * @return either text field for entering a value or layout with combo box of mocking functions
     */
    private Component createValueCell(TestFormProperty dto) {
        // Sandbox arguments and simple-type function arguments get a free-text field. Complex-type
        // function arguments get a combo box of mocking functions instead.
        if (isSandboxArgumentOrFunctionSimpleType(dto)) {
            return createValueTextField(dto);
        }
        return createMockingFunctionsValueLayout(dto);
    }

    private TextField createValueTextField(TestFormProperty dto) {
        // Each cell gets its own binder bound to its row with setBean. Typing writes through to
        // the parameter's value at once, without any save step in this view.
        Binder<TestFormProperty> binder = new Binder<>(TestFormProperty.class);
        TextField textField = createFullSizeTextField();
        binder
                .forField(textField)
                .bind(
                        testFormProperty -> testFormProperty.getParameter().getValue(),
                        (testFormProperty, value) -> testFormProperty.getParameter().setValue(value)
                );
        binder.setBean(dto);

        // Only function arguments get the literal-value placeholder; sandbox argument fields stay
        // without one.
        if (dto.getParameter() instanceof FunctionArgumentValueSource) {
            textField.setPlaceholder(message("test.designer.enterLiteralValue"));
        }
        return textField;
    }

    private boolean isSandboxArgumentOrFunctionSimpleType(TestFormProperty bean) {
        if (bean.getParameter() instanceof SandboxArgument) {
            return true;
        }
        // Assumes every parameter that is not a SandboxArgument is a FunctionArgumentValueSource;
        // any other type fails this cast.
        FunctionArgumentValueSource arg = (FunctionArgumentValueSource) bean.getParameter();
        // Simple means the formal argument's data type is not in
        // FunctionArgumentDataType.getComplexTypes().
        return !FunctionArgumentDataType.getComplexTypes().contains(arg.getFormalArgument().getDataType());
    }

    private HorizontalLayout createMockingFunctionsValueLayout(TestFormProperty dto) {
        List<String> mockingFunctions = presenter.getMockingFunctions();
        // A stored value missing from the presenter's list is appended so the combo box can still
        // display it. For example, functions [f1, f2] with value "old" become [f1, f2, old].
        if (dto.getParameter().getValue() != null && !mockingFunctions.contains(dto.getParameter().getValue())) {
            mockingFunctions.add(dto.getParameter().getValue());
        }
        FunctionArgumentValueSource parameter = (FunctionArgumentValueSource) dto.getParameter();
        ComboBox<String> combo = createFunctionComboBox(mockingFunctions, parameter);

        Button newFunction = getCreateNewFunctionButton(parameter);
        Button goToFunction = getGoToFunctionButton(combo);
        HorizontalLayout layout = new HorizontalLayout(combo, newFunction, goToFunction);
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setExpandRatio(combo, 100);
        return layout;
    }

    private ComboBox<String> createFunctionComboBox(Collection<String> functions, FunctionArgumentValueSource valueSource) {
        // Empty selection lets the user clear the choice, and text input allows typing to filter
        // the list. The binder then makes every selection write straight to the value source.
        ComboBox<String> combo = new ComboBox<>(null, functions);
        combo.setPlaceholder(message("test.designer.selectMockingFunction"));
        combo.setEmptySelectionAllowed(true);
        combo.setTextInputAllowed(true);
        combo.setWidth(100, Unit.PERCENTAGE);

        Binder<FunctionArgumentValueSource> binder = new Binder<>();
        binder.forField(combo).bind(FunctionArgumentValueSource::getValue,
                FunctionArgumentValueSource::setValue);
        binder.setBean(valueSource);
        return combo;
    }

    private Button getCreateNewFunctionButton(FunctionArgumentValueSource parameter) {
        Button addButton = GridButtons.createAddButton();
        addButton.setDescription(message("test.designer.createNewMockFunction"));
        // The presenter creates the new mocking function for this particular argument.
        addButton.addClickListener(event -> presenter.newMockingFunctionFor(parameter));
        addButton.addStyleName("button_margin");
        return addButton;
    }

    private Button getGoToFunctionButton(ComboBox<String> combo) {
        Button goToFunction = linkButton(Icon.ARROW_RIGHT);
        goToFunction.setDescription(message("test.designer.goToFunction"));

        // Navigation uses the combo value at click time.
        goToFunction.addClickListener(event -> presenter.navigateToFunction(combo.getValue()));
        // The combo is already bound to the parameter by the time this runs, so the starting
        // enabled state reflects the stored value. The listener below keeps the button enabled
        // only while a function is selected.
        goToFunction.setEnabled(combo.getValue() != null);
        goToFunction.addStyleName("button_margin");

        combo.addValueChangeListener(event -> goToFunction.setEnabled(event.getValue() != null));
        return goToFunction;
    }

    /**
     * This overload serves the input grid and removes the argument through the presenter. The row
     * itself goes away in testParameterRemoved.
     */
    private Button createRemoveActionCell(TestFormProperty dto) {
        Button removeButton = createRemoveButton();
        removeButton.setDescription(message("test.designer.tooltips.removeElement"));
        removeButton.addClickListener(event -> presenter.removeTestArgument(dto.getParameter()));
        return removeButton;
    }


    private Label createSectionLabel(String text) {
        Label label = new Label(text);
        label.setStyleName(BOLD.getStyle());
        return label;
    }

    private HorizontalLayout initRunTestCaseSection() {
        HorizontalLayout layout = new HorizontalLayout();
        Button runTestButton = createRunTestButton();
        layout.addComponent(runTestButton);
        backToRunner = createReturnButton();
        layout.addComponent(backToRunner);
        return layout;
    }

    private Button createReturnButton() {
        Button backToRunnerButton = styledButton(Icon.REFRESH, message("common.return"));
        backToRunnerButton.setDescription(message("test.designer.tooltips.return"));
        // The current text of the name field, possibly blank, is handed to the presenter.
        backToRunnerButton.addClickListener(event -> presenter.backToRunner(nameField.getValue()));
        return backToRunnerButton;
    }


    private Button createRunTestButton() {
        Button button = styledButton(message("common.run"));
        button.setDescription(message("test.designer.tooltips.run"));
        button.addClickListener(event -> {
                    // The run is started only when the tolerance is valid; otherwise the click
                    // starts nothing. The verification flag and tolerance are read at click time.
                    if (toleranceComponent.isValidTolerance()) {
                        presenter.runTestCase(toleranceComponent.isVerificationActive(), toleranceComponent.getSimulationTolerance());
                    }
                });
        return button;
    }

    /**
     * A blank name only raises a warning. An existing name asks for an overwrite confirmation, and
     * a new name saves directly. In the confirm branch the name is captured before the dialog,
     * while the delimiter is read only after the user confirms.
     */
    public void save() {
        String testName = nameField.getValue();
        if (StringUtils.isBlank(testName)) {
            showWarning(message("common.missingInput"), message("test.designer.missingCaseName.message"));
        } else if (presenter.existsTestCaseWithName(testName)) {
            ConfirmDialogBox.openConfirm(
                    message("common.savePopup.title"),
                    message("test.designer.overwriteConfirmation.message"),
                    result -> {
                        if (result) {
                            presenter.saveTestCase(testName, columnDelimiterComponent.getSelectedDelimiter());
                        }
                    });
        } else {
            presenter.saveTestCase(testName, columnDelimiterComponent.getSelectedDelimiter());
        }
    }

    public void open() {
        new TestWindowPicker.TestCaseWindowPicker(presenter).open();
    }

    private void createNewTestDefinition() {
        presenter.createNewTestCase();
    }

    /**
     * Clears the picker, the name and both backing lists, and hides the return button; tolerance
     * and delimiter settings are left as they are. The lists are cleared without refreshAll, so
     * callers must refresh afterwards, as testCaseOpened and testCaseCreated do.
     */
    private void resetView() {
        testElementsComboBox.clear();
        reloadAvailableElements();
        testElementDataProvider.getItems().clear();
        testInputDataProvider.getItems().clear();
        nameField.clear();
        backToRunner.setVisible(false);
    }

    void reloadAvailableElements() {
        testElementsComboBox.clear();
        testElementsComboBox.setItems(presenter.getAvailableElements());
    }

    /**
     * After the reset, both lists are refilled from the arguments, the name comes from the
     * presenter and the return button shows only for cases opened from the runner. Tolerance
     * settings are taken from config only when config is non-null; otherwise the previous ones
     * stay.
     */
    void testCaseOpened(TestCaseSource source, Collection<TestElement> testElements, Collection<TestFormProperty> testFormProperties, TestElementReaderWriterConfig config) {
        resetView();
        testElementDataProvider.getItems().addAll(testElements);
        testInputDataProvider.getItems().addAll(testFormProperties);
        nameField.setValue(getTestCaseNameOrDefault());
        backToRunner.setVisible(source == TestCaseSource.RUNNER);
        testElementDataProvider.refreshAll();
        testInputDataProvider.refreshAll();
        if (config != null) {
            toleranceComponent.setVerificationType(config.getVerificationType());
            toleranceComponent.setToleranceField(config.getTolerance());
        }
    }

    private String getTestCaseNameOrDefault() {
        // Falls back to an empty string because the name field does not accept null.
        return presenter.getTestCaseName() != null ? presenter.getTestCaseName() : "";
    }

    /**
     * Works like testCaseOpened but without a config, so the tolerance settings are kept from the
     * previous case.
     */
    void testCaseCreated(TestCaseSource source, Collection<TestElement> testElements, Collection<TestFormProperty> testFormProperties) {
        resetView();
        testElementDataProvider.getItems().addAll(testElements);
        testInputDataProvider.getItems().addAll(testFormProperties);
        nameField.setValue(getTestCaseNameOrDefault());
        backToRunner.setVisible(source == TestCaseSource.RUNNER);
        testElementDataProvider.refreshAll();
        testInputDataProvider.refreshAll();
    }

    /**
     * For each element that has a result with a value, its expected value is overwritten with that
     * result converted using the new delimiter. Elements without a result value keep their typed
     * expected value.
     */
    void reformatExpectedValues(ColumnDelimiter columnDelimiter) {
        // Iterates the presenter's element list rather than the grid's own list, then rebuilds the
        // grid once at the end so the updated expected values are shown.
        for (TestElement testElement : presenter.getTestElements()) {
            TestElementResult result = presenter.getTestElementResult(testElement);
            if (result != null && result.getResultValue() != null) {
                testElement.setExpectedValue(
                        ResultValueConverter.convertToString(result.getResultValue(), columnDelimiter)
                );
            }
        }
        refresh();
    }


    @Override
    public void testElementAdded(TestElement element) {
        // Appends the element at the end of the grid and refreshes it.
        testElementDataProvider.getItems().add(element);
        testElementDataProvider.refreshAll();
    }

    @Override
    public void testElementRemoved(TestElement element) {
        testElementDataProvider.getItems().remove(element);
        testElementDataProvider.refreshAll();
    }

    @Override
    public void testParameterAdded(TestArgument parameter) {
        // The presenter maps the argument to its form property row, which is then appended.
        testInputDataProvider.getItems().add(presenter.getTestFormProperty(parameter));
        testInputDataProvider.refreshAll();
    }

    @Override
    public void testParameterRemoved(TestArgument parameter) {
        // List.remove matches by equals, so the row goes away only if the presenter returns a form
        // property equal to the one stored when the argument was added.
        testInputDataProvider.getItems().remove(presenter.getTestFormProperty(parameter));
        testInputDataProvider.refreshAll();
    }

    @Override
    public void testParameterModified(TestArgument parameter) {
        // The row object was changed in place, so refreshing is enough; no items are added or
        // removed.
        testInputDataProvider.refreshAll();
    }

    @Override
    public void testElementModified(TestElement element) {
        testElementDataProvider.refreshAll();
    }

    void testsDone() {
        // Refreshing makes the result, log and value cells be built again from the presenter's new
        // results. The input grid is not refreshed here.
        testElementDataProvider.refreshAll();
    }

    /**
     * Defines downloading file for test case.
     */
    public class TestCaseFileResource extends AbstractFileResource {

        private static final long serialVersionUID = -2835202344864571215L;

        private static final String TEST_CASE_FILE_NAME = "testCase";

        TestCaseFileResource() {
            super(TestCaseDesignerView.this.toleranceComponent, TestCaseDesignerView.this.presenter);
        }

        /**
         * Returns a test case file name.
         * It will be used as a file name in local filesystem.
         *
         * @return name of the test case
         */
        @Override
        public String getFileName() {
            return TEST_CASE_FILE_NAME;
        }

    }

    /**
     * Holds the data needed to reformat an expected value with a column delimiter.
     */
    final class ReformatValueDto {
        private final String expectedValue;
        private final ColumnDelimiter columnDelimiter;
        private final Consumer<String> fieldConsumer;
        private final Consumer<String> elementConsumer;

        public ReformatValueDto(String expectedValue, ColumnDelimiter columnDelimiter, Consumer<String> fieldConsumer, Consumer<String> elementConsumer) {
            this.expectedValue = expectedValue;
            this.columnDelimiter = columnDelimiter;
            this.fieldConsumer = fieldConsumer;
            this.elementConsumer = elementConsumer;
        }

        public String getExpectedValue() {
            return expectedValue;
        }

        public ColumnDelimiter getColumnDelimiter() {
            return columnDelimiter;
        }

        public Consumer<String> getFieldConsumer() {
            return fieldConsumer;
        }

        public Consumer<String> getElementConsumer() {
            return elementConsumer;
        }

        /**
         * Compares all four fields with null-safe equals. Lambdas and method references do not
         * override equals, so two instances are equal only if they hold the very same consumer
         * objects.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof TestCaseDesignerView.ReformatValueDto)) return false;
            final TestCaseDesignerView.ReformatValueDto other = (TestCaseDesignerView.ReformatValueDto) o;
            final Object thisExpectedValue = this.getExpectedValue();
            final Object otherExpectedValue = other.getExpectedValue();
            if (thisExpectedValue == null ? otherExpectedValue != null : !thisExpectedValue.equals(otherExpectedValue))
                return false;
            final Object thisColumnDelimiter = this.getColumnDelimiter();
            final Object otherColumnDelimiter = other.getColumnDelimiter();
            if (thisColumnDelimiter == null ? otherColumnDelimiter != null : !thisColumnDelimiter.equals(otherColumnDelimiter))
                return false;
            final Object thisFieldConsumer = this.getFieldConsumer();
            final Object otherFieldConsumer = other.getFieldConsumer();
            if (thisFieldConsumer == null ? otherFieldConsumer != null : !thisFieldConsumer.equals(otherFieldConsumer))
                return false;
            final Object thisElementConsumer = this.getElementConsumer();
            final Object otherElementConsumer = other.getElementConsumer();
            if (thisElementConsumer == null ? otherElementConsumer != null : !thisElementConsumer.equals(otherElementConsumer))
                return false;
            return true;
        }

        public int hashCode() {
            // Folds each field into the result with multiplier 59, using 43 for a null field. With
            // all four fields null: 1*59+43=102, 102*59+43=6061, 6061*59+43=357642,
            // 357642*59+43=21100921.
            final int PRIME = 59;
            int result = 1;
            final Object thisExpectedValue = this.getExpectedValue();
            result = result * PRIME + (thisExpectedValue == null ? 43 : thisExpectedValue.hashCode());
            final Object thisColumnDelimiter = this.getColumnDelimiter();
            result = result * PRIME + (thisColumnDelimiter == null ? 43 : thisColumnDelimiter.hashCode());
            final Object thisFieldConsumer = this.getFieldConsumer();
            result = result * PRIME + (thisFieldConsumer == null ? 43 : thisFieldConsumer.hashCode());
            final Object thisElementConsumer = this.getElementConsumer();
            result = result * PRIME + (thisElementConsumer == null ? 43 : thisElementConsumer.hashCode());
            return result;
        }

        public String toString() {
            // The consumers appear through their default toString, so the output shows object
            // identities rather than readable names for them.
            return "TestCaseDesignerView.ReformatValueDto(expectedValue=" + this.getExpectedValue() + ", columnDelimiter=" + this.getColumnDelimiter() + ", fieldConsumer=" + this.getFieldConsumer() + ", elementConsumer=" + this.getElementConsumer() + ")";
        }
    }

}
