/*
 * Builds a panel that holds a list of test cases, lets the user edit that list and set how results
 * are verified, and then runs the whole batch while showing progress. Toolbar buttons, the grid
 * and the run buttons pass user actions to the presenter, which owns saving, loading and
 * execution. The presenter calls back through the package-private methods (resetView,
 * executionStarted, testCaseExecuted, refreshList, executionEnded), and each of them wraps its UI
 * change in UIRepaintUtil.repaint. The grid shows one list-backed data provider whose backing
 * collection is changed in place and then refreshed. UI polling is switched on when a run starts
 * and off again in executionEnded.
 */
package pl.dormezo.mpp.ui.test;

import static com.vaadin.ui.components.grid.MultiSelectionModel.SelectAllCheckBoxVisibility.VISIBLE;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.MultiSelectionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.service.test.TestElementReaderWriterConfig;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.test.results.TestCaseResultStatusCellGenerator;
import pl.dormezo.mpp.util.ui.popup.PickableDataManager;

class BatchTesterView extends AbstractPanelView {

	private static final long serialVersionUID = 3436871602715202510L;
	/**
	 * Percent first, then count and total; for example 2 failures out of 8 gives "25%(2/8)".
	 */
	private static final String PERCENTAGE_GRID_FORMAT = "%d%%(%d/%d)";
	protected transient BatchTesterPresenter presenter;

	protected VerticalLayout mainLayout;

	// configuration
	private TextField nameField;
	// test cases
	private Grid<TestCaseWithResult> grid;

	/**
	 * Created once in initTestCasesSection; other methods add to, remove from and clear its
	 * getItems() collection directly, so this must stay the same instance.
	 */
	private ListDataProvider<TestCaseWithResult> dataProvider;
	// run tests
	private Button executionStartButton;
	private Button executionStopButton;
	private ProgressBar executionProgressBar;

	/**
	 * Holds the verification type and tolerance. It is passed to the presenter when a run starts
	 * and to the export resource, and it is reset from a loaded config in resetViewAction.
	 */
	private ToleranceComponent toleranceComponent = new ToleranceComponent();

	BatchTesterView(BatchTesterPresenter presenter) {
		super(message("test.runner.title"));
		this.presenter = presenter;
		mainLayout = Layouts.fullSizeVerticalLayout();
		// The presenter field must be set before this call, because building the export button
		// creates a BatchTesterFileResource, which hands the presenter to its superclass at
		// construction time.
		initComponents();
		addComponent(mainLayout);
	}

	/**
	 * Toolbar first; the three sections are then added to mainLayout one after another, so this
	 * call order is also their top-to-bottom order.
	 */
	private void initComponents() {
		initToolbarButtons();
		initConfigurationSection();
		initTestCasesSection();
		initRunTestsSection();
	}

	private void initConfigurationSection() {
		// Four columns by three rows; only columns 0 and 1 are filled here.
		GridLayout layout = new GridLayout(4, 3);
		layout.setSpacing(true);

		// nameSection
		Label label = new Label(message("test.runner.packageName"));
		label.setWidth(120.0f, Sizeable.Unit.PIXELS);
		layout.addComponent(label, 0, 0);
		nameField = new TextField();
		nameField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		layout.addComponent(nameField, 1, 0);
		// type
		label = new Label(message("test.runner.verifyResult"));
		label.setWidth(120.0f, Sizeable.Unit.PIXELS);
		layout.addComponent(label, 0, 1);
		layout.addComponent(toleranceComponent, 1, 1);

		// filterSection
		CheckBox filterFailures = createFilterFailuresCheckBox();
		layout.addComponent(filterFailures, 0, 2);

		mainLayout.addComponent(layout);
	}

	private void initToolbarButtons() {
		addButton(createImportButton());
		addButton(createFileDownloaderButton());
		addButton(createRemoveAllButton());
		addButton(createRemoveSelectedButton());
		addButton(createAddCaseButton());
		addButton(createSavePackageButton());
		addButton(createOpenPackageButton());
		// Runs once, after all seven toolbar buttons have been added in display order.
		buildButtons();
	}

	private Button createImportButton() {
		return PanelButtons.createImportButtonWithBasicStyle(
				message("common.import"), event -> importTestCasesFromFile()
		);
	}

	private Button createFileDownloaderButton() {
		Button fileDownloaderButton = PanelButtons.createExportButtonWithoutShortcuts(
				message("common.export"));
		// The downloader is attached to the export button, so a click serves the file built by
		// BatchTesterFileResource from the current tolerance settings and presenter.
		FileDownloader fileDownloader = new TesterFileDownloader(new BatchTesterFileResource());
		fileDownloader.extend(fileDownloaderButton);
		return fileDownloaderButton;
	}

	private Button createRemoveAllButton() {
		Button button = PanelButtons.createRemoveButtonWithShortcut(
				message("test.runner.cases.removeAll"),
				event -> presenter.removeAllTestCases()
		);
		button.addStyleName("mpp-button");
		return button;
	}

	private Button createRemoveSelectedButton() {
		// Adds the G key as an extra shortcut for removing the selected cases.
		Button button = PanelButtons.createRemoveButtonWithExtraShortcut(KeyCode.G, "G",
				message("test.runner.cases.removeSelected"),
				event -> removeSelectedCases()
		);
		button.addStyleName("mpp-button");
		return button;
	}

	private Button createAddCaseButton() {
		return PanelButtons
				.createAddButton(event -> addSavedTestCase(),
						message("test.runner.cases.add"));
	}

	private Button createSavePackageButton() {
		return PanelButtons.createSimpleSaveButton(
				event -> save(),
				message("test.runner.cases.save")
		);
	}

	private Button createOpenPackageButton() {
		return PanelButtons.createOpenButton(
				event -> open(),
				message("test.runner.cases.open")
		);
	}

	private void initTestCasesSection() {
		// Wraps a fresh mutable ArrayList so that later add, removeAll and clear calls on
		// getItems() work.
		dataProvider = new ListDataProvider<>(new ArrayList<>());
		grid = createGrid();
		mainLayout.addComponent(grid);
		mainLayout.setExpandRatio(grid, 1);
	}

	private Grid<TestCaseWithResult> createGrid() {
		Grid<TestCaseWithResult> resultGrid = Grids.nestedHyperonMultiSelectGrid();
		resultGrid.addStyleName("batch-tester-grid");
		resultGrid.setSizeFull();
		resultGrid.setDataProvider(dataProvider);

		((MultiSelectionModel<TestCaseWithResult>) resultGrid.getSelectionModel())
				.setSelectAllCheckBoxVisibility(VISIBLE);

		createColumns(resultGrid);
		// Clicking a row opens that test case in the designer through the presenter.
		resultGrid
				.addItemClickListener(
						event -> presenter.openTestCaseInDesigner(event.getItem()));
		return resultGrid;
	}

	private void createColumns(Grid<TestCaseWithResult> resultGrid) {
		resultGrid.addColumn(
				TestCaseWithResult::getTestCaseName)
				.setCaption(message("table.column.name")).setWidth(300);
		// Colored status dot: white before the case has run, green on success, red otherwise.
		resultGrid.addComponentColumn(testCase -> getTestCaseResultIndicator(
				testCase.getTestResult()))
				.setCaption(message("table.column.status"))
				.setStyleGenerator(item -> "v-align-center")
				.setWidth(75);
		// Failure and error columns stay empty while there is no result, because the helpers
		// return null.
		resultGrid.addColumn(
				testCase -> getTestCaseResultFailuresCount(
						testCase.getTestResult()))
				.setCaption(message("table.column.failureCount")).setMinimumWidthFromContent(true).setWidth(90);
		resultGrid
				.addColumn(testCase -> getTestCaseResultErrorsCount(
						testCase.getTestResult()))
				.setCaption(message("table.column.errorCount")).setMinimumWidthFromContent(true).setWidth(80);
		resultGrid.addColumn(
				TestCaseWithResult::getEvaluationTime)
				.setCaption(message("table.column.evaluationTime")).setWidth(85);
		// The second column with the "status" caption takes all the remaining width through its
		// expand ratio.
		resultGrid.addComponentColumn(new TestCaseResultStatusCellGenerator())
				.setCaption(message("table.column.status")).setExpandRatio(1);
	}

	private Label getTestCaseResultIndicator(TestCaseResult result) {
		Label label;
		if (result == null) {
			label = LabelsIcon.buildWhiteDot();
		} else if (result.isSuccessful()) {
			label = LabelsIcon.buildGreenDot();
		} else {
			label = LabelsIcon.buildRedDot();
		}
		label.addStyleName("status-column-margin");
		return label;
	}

	private String getTestCaseResultFailuresCount(TestCaseResult result) {
		if (Objects.nonNull(result)) {
			return preparePercentageCount(result.getTotalCount(), result.getFailuresCount());
		}
		return null;
	}

	/**
	 * With total 8 and current 2, this yields "25%(2/8)".
	 */
	private String preparePercentageCount(int total, int current) {
		return String.format(PERCENTAGE_GRID_FORMAT, calculatePercentage(total, current), current, total);
	}

	/**
	 * Truncates rather than rounds: 1 of 3 gives 33.33, which becomes 33. A zero count returns 0
	 * before any division is done.
	 */
	private int calculatePercentage(int total, int current) {
		if (current == 0) {
			return 0;
		}
		double x = ((double) current * 100) / total;
		return (int) x;
	}

	private String getTestCaseResultErrorsCount(TestCaseResult result) {
		if (Objects.nonNull(result)) {
			return preparePercentageCount(result.getTotalCount(), result.getErrorsCount());
		}
		return null;
	}

	private CheckBox createFilterFailuresCheckBox() {
		CheckBox filterFailures = new CheckBox(message("test.runner.cases.filterFailures"));
		filterFailures
				.addValueChangeListener(
						event -> filterResultTypes(filterFailures.getValue()));
		return filterFailures;
	}

	private void filterResultTypes(boolean showFailuresOnly) {
		// Filters are cleared first, so unticking the box shows every case again and ticking it
		// never stacks a second filter.
		dataProvider.clearFilters();
		if (showFailuresOnly) {
			dataProvider.setFilter(this::failureFilterMatches);
		}
	}

	/**
	 * Keeps cases that have not run yet (null result) and cases with at least one error or
	 * failure; hides only fully passing ones.
	 */
	private boolean failureFilterMatches(TestCaseWithResult testCase) {
		TestCaseResult testResult = testCase.getTestResult();
		if (Objects.isNull(testResult)) {
			return true;
		}
		return testResult.getErrorsCount() > 0 || testResult.getFailuresCount() > 0;
	}

	private void initRunTestsSection() {
		HorizontalLayout bodyLayout = new HorizontalLayout();
		bodyLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
		bodyLayout.setSpacing(true);

		// start button
		executionStartButton = createExecutionStartButton();
		bodyLayout.addComponent(executionStartButton);
		bodyLayout.setComponentAlignment(executionStartButton, Alignment.MIDDLE_LEFT);

		// stop button
		executionStopButton = createExecutionStopButton();
		bodyLayout.addComponent(executionStopButton);

		// progress bar
		executionProgressBar = new ProgressBar();
		bodyLayout.addComponent(executionProgressBar);
		executionProgressBar.setSizeFull();
		bodyLayout.setExpandRatio(executionProgressBar, 1.0f);
		// Hidden until a run starts; startTestCasesExecution shows it and
		// refreshViewAfterExecution hides it again.
		executionProgressBar.setVisible(false);
		mainLayout.addComponent(bodyLayout);
	}

	private Button createExecutionStartButton() {
		Button startButton = Buttons.styledButton(message("common.run"));
		startButton.setDescription(message("test.runner.tooltips.run"));
		startButton
				.addClickListener(event -> startTestCasesExecution());
		return startButton;
	}

	private Button createExecutionStopButton() {
		Button stopButton = Buttons.styledButton(message("common.stop"));
		stopButton.setDescription(message("test.runner.tooltips.stop"));
		stopButton
				.addClickListener(event -> stopTestCasesExecution());
		// Start and stop swap visibility, so only one of them shows at a time: stop while a run is
		// going on, start otherwise.
		stopButton.setVisible(false);
		return stopButton;
	}

	private void removeSelectedCases() {
		// The selected cases are removed from the grid's backing list and also from the presenter.
		Set<TestCaseWithResult> selectedCases = grid.getSelectedItems();
		dataProvider.getItems().removeAll(selectedCases);
		presenter.removeTestCases(selectedCases);
	}

	private void startTestCasesExecution() {
		// If the tolerance is invalid, nothing is started and the buttons stay as they are.
		if (toleranceComponent.isValidTolerance()) {
			// Polling lets the browser pick up progress changes made during the run;
			// executionEnded turns it off again.
			UIHelper.enableUIPoll();
			// Resets the bar to zero before showing it, so a previous run's value does not show.
			executionProgressBar.setValue(0.0F);
			executionStartButton.setVisible(false);
			executionStopButton.setVisible(true);
			executionProgressBar.setVisible(true);
			presenter.startTestCasesExecution(toleranceComponent);
		}
	}

	private void stopTestCasesExecution() {
		presenter.stopTestCasesExecution();
	}

	private void addSavedTestCase() {
		PickableDataManager<TestDescriptor> dataManager = createDataManager();
		// On confirm, the presenter turns the picked descriptor into a case with a result slot.
		// The case is appended to the grid and the picker closes.
		new TestWindowPicker.TestCaseWindowPicker(dataManager) {
			@Override
			protected void confirm(TestDescriptor element) {
				TestCaseWithResult testCaseWithResult = presenter.addSavedTestCase(element);
				testCaseAdded(testCaseWithResult);
				this.close();
			}
		}.open();
	}

	/**
	 * Lists the saved test cases the presenter offers and deletes them through the presenter.
	 * Picking an item does nothing by itself; adding happens in the picker's confirm.
	 */
	private PickableDataManager<TestDescriptor> createDataManager() {
		return new PickableDataManager<TestDescriptor>() {

			@Override
			public Collection<TestDescriptor> getItems() {
				return presenter.getAvailableTestCases();
			}

			@Override
			public void removeItem(TestDescriptor item) {
				presenter.removeTestCase(item);
			}

			@Override
			public void selectAction(TestDescriptor item) {
				// nothing
			}
		};
	}

	private void importTestCasesFromFile() {
		FileTestCaseImporterWindow importerView = new FileTestCaseImporterWindow(presenter);
		importerView.open();
		// Registered after opening so the presenter can later report reading progress to the
		// window and close it.
		presenter.setImporterWindow(importerView);
	}

	void setName(String name) {
		nameField.setValue(name);
	}

	/**
	 * A blank name only shows a warning. A name that already exists is saved only after the user
	 * confirms the overwrite. Any other name is saved straight away.
	 */
	private void save() {
		String name = nameField.getValue();
		if (StringUtils.isBlank(name)) {
			Warnings.showWarning(message("common.missingInput"), message("test.runner.package.emptyName"));
		} else if (presenter.existWithName(name)) {
			ConfirmDialogBox.openConfirmSmallDialog(
					message("common.savePopup.title"),
					message("test.runner.package.overwriteConfirmation"), result -> {
						if (result) {
							presenter.save(name);
						}
					});
		} else {
			presenter.save(name);
		}
	}

	private void open() {
		new TestWindowPicker.TestPackageWindowPicker(presenter).open();
	}

	void resetView(List<TestCaseWithResult> cases, TestElementReaderWriterConfig config) {
		UIRepaintUtil.repaint(() -> resetViewAction(cases, config));
	}

	private void resetViewAction(List<TestCaseWithResult> cases, TestElementReaderWriterConfig config) {
		// A null config leaves the current verification type and tolerance untouched; the case
		// list is replaced either way.
		if (config != null) {
			toleranceComponent.setVerificationType(config.getVerificationType());
			toleranceComponent.setToleranceField(config.getTolerance());
		}
		Collection<TestCaseWithResult> items = dataProvider.getItems();
		// The backing collection is cleared and refilled in place, and the same provider is then
		// set on the grid again so it shows the new contents.
		items.clear();
		items.addAll(cases);
		grid.setDataProvider(dataProvider);
	}

	private void testCaseAdded(TestCaseWithResult testCase) {
		dataProvider.getItems().add(testCase);
		// refreshAll makes the grid show the case just appended to the backing list.
		dataProvider.refreshAll();
	}

	void testCaseExecuted(int idx, int total) {
		// idx is cast to float before dividing; for example, 3 of 12 gives 0.25. Integer division
		// would show 0 until the last case.
		UIRepaintUtil.repaint(() -> executionProgressBar.setValue((float) idx / total));
	}

	void executionStarted() {
		refreshList();
	}

	void refreshList() {
		UIRepaintUtil.repaint(() -> dataProvider.refreshAll());
	}

	void executionEnded() {
		// Ends the polling that startTestCasesExecution turned on, then restores the start button
		// and hides the progress controls.
		UIHelper.disableUIPoll();
		UIRepaintUtil.repaint(this::refreshViewAfterExecution);
	}

	private void refreshViewAfterExecution() {
		executionStartButton.setVisible(true);
		executionStopButton.setVisible(false);
		executionProgressBar.setVisible(false);
		dataProvider.refreshAll();
	}

	/**
	 * Export resource with the fixed file name "massTest". It is an inner class so its constructor
	 * can pass the enclosing view's tolerance component and presenter to the superclass.
	 */
	public class BatchTesterFileResource extends AbstractFileResource {

		private static final long serialVersionUID = 2213230591101210967L;
		private static final String MASS_TEST_FILE_NAME = "massTest";

		BatchTesterFileResource() {
			super(toleranceComponent, presenter);
		}

		@Override
		public String getFileName() {
			return MASS_TEST_FILE_NAME;
		}
	}
}
