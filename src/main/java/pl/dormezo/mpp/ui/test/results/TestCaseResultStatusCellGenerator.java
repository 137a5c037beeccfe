/*
 * Builds the component shown in a test case row's status cell. apply returns null when there is
 * nothing to show, and otherwise builds one of two layouts. A single test element is laid out
 * inline. Several elements get a button that opens a details grid, plus one label with the worst
 * status. Every details button opens a dialog with a results tab and a logs tab for its element,
 * and row counts are derived from the shape of the element's result value.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import io.oblevik.runtime.engine.core.output.ParamValue;

import pl.dormezo.hyperon.common.utils.compare.Comparer;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.Messages;

/**
 * Status cell for one test case row. Returns null when there is no result or it has no test
 * elements.
 */
public class TestCaseResultStatusCellGenerator implements ValueProvider<TestCaseWithResult, Component> {

  /**
   * The order is FAILURE, ERROR, NO_EXPECTED, SUCCESS. calculateGeneralResultType folds element
   * statuses over it with min.
   */
  private static final Comparer<TestResultType> statusComparerFromWorstToBest =
          new Comparer<>(TestResultType.FAILURE, TestResultType.ERROR, TestResultType.NO_EXPECTED, TestResultType.SUCCESS);
  /**
   * Row count reported by extractResultRowsCount for a result value that is neither a ParamValue,
   * an array nor a collection.
   */
  private static final int FUNCTION_RESULT_ROW_COUNT = 1;
  /**
   * Seed for the status fold: SUCCESS is the last entry of the worst-to-best order, so any other
   * element status replaces it. For example, SUCCESS, NO_EXPECTED, ERROR folds to ERROR.
   */
  private static final TestResultType DEFAULT_TEST_STATUS = TestResultType.SUCCESS;

  @Override
  public Component apply(TestCaseWithResult result) {
    // A null return leaves the cell without a component instead of showing an empty layout.
    if (isNoStatusAvailable(result)) {
      return null;
    }
    return createResultCell(result.getTestResult());
  }

  private boolean isNoStatusAvailable(TestCaseWithResult result) {
    // The checks short-circuit in this order, so getTestElements is only reached once both the
    // wrapper and its result are non-null.
    return Objects.isNull(result) || Objects.isNull(result.getTestResult()) || result.getTestResult().getTestElements().isEmpty();
  }

  private Component createResultCell(TestCaseResult caseResult) {
    // More than one element gives a button opening a detail grid plus one overall status. A single
    // element is shown inline.
    if (caseResult.getTestElementsSize() > 1) {
      // Several elements are summarised behind one button, which keeps the row height of the outer
      // grid fixed.
      return createMultiRowResultLayout(caseResult);
    }
    return createSingleRowResultLayout(caseResult);
  }

  private Component createMultiRowResultLayout(TestCaseResult caseResult) {
    // Rows follow the iteration order of getTestElements, so the details grid lists elements in
    // that order.
    List<StatusDto> gridStatuses = convertToGridDtos(caseResult);

    // The grid is built once, up front, and the same instance is reused each time the dialog
    // opens.
    Grid<StatusDto> grid = createResultDetailsGrid(gridStatuses);

    // The button's listener captures this grid instance, so reopening the dialog shows the same
    // rows without rebuilding them.
    Button button = createShowDetailsGridButton(grid);

    HorizontalLayout layout = new HorizontalLayout();
    layout.addComponent(button);
    layout.addComponent(createGeneralResultTypeLabel(caseResult));
    return layout;
  }

  private Label createGeneralResultTypeLabel(TestCaseResult caseResult) {
    // The label shows only the folded worst status, not the per-element statuses, which stay in
    // the details grid.
    TestResultType generalResultType = calculateGeneralResultType(caseResult);
    Label resultLabel = addStatusLabel(generalResultType);
    resultLabel.addStyleName("general-test-case-status-label");
    return resultLabel;
  }

  /**
   * Starts at SUCCESS and folds every element status through the comparer. An empty collection
   * yields SUCCESS.
   */
  private TestResultType calculateGeneralResultType(TestCaseResult caseResult) {
    TestResultType generalImportStatus = DEFAULT_TEST_STATUS;
    // The fold reads getTestElementResultCollection, while the grid and the inline layout read
    // getTestElements and look each result up.
    for (TestElementResult resultType : caseResult.getTestElementResultCollection()) {
      TestResultType currentResult = resultType.getResultType();
      generalImportStatus = statusComparerFromWorstToBest.min(generalImportStatus, currentResult);
    }
    return generalImportStatus;
  }

  private List<StatusDto> convertToGridDtos(TestCaseResult caseResult) {
    // Each element is paired with its own result here, so the grid's column generators need no
    // further lookups.
    return caseResult.getTestElements().stream()
            .map(testElement -> new StatusDto(testElement, caseResult.getTestElementResult(testElement)))
            .collect(Collectors.toList());
  }

  private Grid<StatusDto> createResultDetailsGrid(List<StatusDto> gridStatuses) {
    // Grids.nestedHyperonGrid supplies the base grid. Its width is then stretched to the full
    // width of the dialog body.
    Grid<StatusDto> grid = Grids.nestedHyperonGrid();
    grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
    createColumns(grid);
    grid.setDataProvider(new ListDataProvider<>(gridStatuses));
    return grid;
  }

  private void createColumns(Grid<StatusDto> grid) {
    // Each row gets its own details button bound to that row's element and result, the same button
    // used in the inline layout.
    grid.addComponentColumn(dto ->
            createResultDetailsButton(dto.testElement, dto.elementResult)).setCaption(Messages.message("table.column.run.result.details")).setWidth(90);
    grid.addColumn(dto ->
            dto.elementResult.getResultType().name()).setCaption(Messages.message("table.column.status")).setWidth(125);
    // Unlike the inline label, this column shows the raw count for every row, including 0, 1 and
    // 2.
    grid.addColumn(dto ->
        getRowsCount(dto.elementResult)).setCaption(Messages.message("table.column.result.row.count"));
    grid.addColumn(dto ->
            dto.testElement.getName()).setMinimumWidthFromContent(true).setCaption(Messages.message("table.column.name"));
  }

  private Component createSingleRowResultLayout(TestCaseResult caseResult) {
    HorizontalLayout layout = new HorizontalLayout();
    // Each element adds four components in a fixed order: details button, status, row count and
    // name.
    for (TestElement testElement : caseResult.getTestElements()) {
      // The result is looked up per element, so inline and grid rows report the same status and
      // count for an element.
      TestElementResult elementResult = caseResult.getTestElementResult(testElement);
      // The four components are added in a fixed order. With several elements their groups simply
      // follow one another in the same horizontal layout.
      layout.addComponent(createResultDetailsButton(testElement, elementResult));
      layout.addComponent(addStatusLabel(elementResult.getResultType()));
      layout.addComponent(addRowsCountLabel(elementResult));
      layout.addComponent(addNameLabel(testElement));
    }
    return layout;
  }

  private Button createResultDetailsButton(TestElement testElement, TestElementResult elementResult) {
    Button showResultDetailsButton = GridButtons.createInfoButton();
    showResultDetailsButton.addStyleName("result-details-button");
    showResultDetailsButton.setDescription(Messages.message("test.runner.table.resultCell"));
    // The window content is built on each click, so every opening gets fresh components, unlike
    // the details grid, which is built once.
    showResultDetailsButton.addClickListener(
            event -> showResultDetails(testElement, elementResult));
    return showResultDetailsButton;
  }

  private Button createShowDetailsGridButton(Grid<StatusDto> grid) {
    Button button = GridButtons.createShowButton();
    button.addClickListener(event -> openDetailsGridDialogBox(grid));
    return button;
  }

  private void openDetailsGridDialogBox(Grid<StatusDto> grid) {
    // The dialog is resizable and opens at 700 by 300 pixels, smaller than the 900 by 800 result
    // window.
    new InfoDialogBox.InfoDialogBoxBuilder()
            .withCaption(Messages.message("test.result.details.popup.caption"))
            .withBody(grid)
            .withWidth(700)
            .withHeight(300)
            .withUnit(Sizeable.Unit.PIXELS)
            .withResizable(true)
            .build()
            .open();
  }

  private void showResultDetails(TestElement testElement, TestElementResult elementResult) {
    // The element name is passed into the popup title message as its argument.
    showResultDetailsWindow(createWindowContent(elementResult), testElement.getName());
  }

  private Component createWindowContent(TestElementResult elementResult) {
    // The results cell given to the constructor becomes tab 0. The logs tab added below becomes
    // tab 1.
    Component resultCell = createResultCell(elementResult);

    // Vaadin's TabSheet takes a tab's caption from the component's caption, which createResultCell
    // has already set to the results message.
    TabSheet resultWindowContent = new TabSheet(resultCell);
    // ErrorLogView builds its message list from the same element result that feeds the results
    // tab.
    VerticalLayout logItemsList = new ErrorLogView(elementResult).getMessagesListComponent();
    // The log list sits in a panel sized to fill the tab, so a long log scrolls inside the dialog
    // instead of growing it.
    Panel logScrollPanel = createScrollPanel(logItemsList);

    resultWindowContent.addTab(logScrollPanel, Messages.message("test.runner.logs"));
    resultWindowContent.setSizeFull();

    // Any other result type keeps tab 0, the results view, selected.
    if (elementResult.getResultType() == TestResultType.ERROR) {
      // For an ERROR result the logs tab opens first, since it holds the exception stack trace.
      resultWindowContent.setSelectedTab(1);
    }

    return resultWindowContent;
  }

  private Component createResultCell(TestElementResult elementResult) {
    Component resultCell = new TestElementResultCell(elementResult, 5).generateComponent();
    // The caption must be set before the TabSheet is built, because the tab reads it when the
    // component is added.
    resultCell.setCaption(Messages.message("test.runner.results"));
    resultCell.setSizeFull();
    return resultCell;
  }

  private Panel createScrollPanel(VerticalLayout logItemsList) {
    Panel logScrollPanel = Panels.nestedPanel(logItemsList);
    logScrollPanel.setSizeFull();
    return logScrollPanel;
  }

  private void showResultDetailsWindow(Component resultWindowContent, String elementName) {
    // Element detail windows share this size and are resizable. Each call opens a new dialog.
    new InfoDialogBox.InfoDialogBoxBuilder()
            .withCaption(Messages.message("test.runner.resultPopup.title", elementName))
            .withBody(resultWindowContent)
            .withWidth(900)
            .withHeight(800)
            .withUnit(Sizeable.Unit.PIXELS)
            .withResizable(true)
            .build()
            .open();
  }

  private Label addStatusLabel(TestResultType resultType) {
    Label statusLabel = new Label(resultType.name());
    statusLabel.setWidth(90, Sizeable.Unit.PIXELS);
    // The label's style comes from the result type's labelStyleName, so each status keeps its own
    // look wherever the label appears.
    statusLabel.setStyleName(resultType.labelStyleName);
    return statusLabel;
  }

  private Label addNameLabel(TestElement te) {
    Label name = new Label(te.getName());
    name.addStyleName("italic-font");
    return name;
  }

  private Label addRowsCountLabel(TestElementResult ter) {
    Label rowsCountLabel = getRowsCountLabel(ter);
    // The fixed width keeps the name label at the same offset, whether the count text is shown or
    // empty.
    rowsCountLabel.setWidth(55, Sizeable.Unit.PIXELS);
    return rowsCountLabel;
  }

  private Label getRowsCountLabel(TestElementResult result) {
    // The count is shown only above two rows. For example, 3 rows shows a count, while 2 or fewer
    // leaves the label empty.
    int minRowsForRowCount = 2;
    int rowsCount = getRowsCount(result);
    // The message gets the count and a single space as its arguments. It is formatted even when
    // the label ends up empty.
    String countString = Messages.message("test.resultView.resultsCountWithSeparator", rowsCount, " ");
    String labelCaption = rowsCount > minRowsForRowCount ? countString : "";
    Label ret = new Label(labelCaption);
    // Undefined size lets the label shrink to its text inside the 55 pixel width set by
    // addRowsCountLabel.
    ret.setSizeUndefined();
    return ret;
  }

  /**
   * A null result or a null result value counts as 0 rows.
   */
  private int getRowsCount(TestElementResult result) {
    int rowsCount = 0;
    // getResultValue is checked for null here, so extractResultRowsCount never sees a null value.
    if (result != null && result.getResultValue() != null) {
      rowsCount = extractResultRowsCount(result);
    }
    return rowsCount;
  }

  /**
   * Size of a ParamValue, length of an array, size of a collection. Any other value counts as a
   * single row.
   */
  private int extractResultRowsCount(TestElementResult result) {
    // ParamValue is tested first, so a value that is a ParamValue is counted by its size even if
    // it is also a collection.
    if (result.getResultValue() instanceof ParamValue) {
      return ((ParamValue) result.getResultValue()).size();
    }

    Object resultValue = result.getResultValue();
    // An array of primitives is not an Object[], so it falls through to the single-row count.
    if (resultValue instanceof Object[]) {
      return ((Object[]) resultValue).length;
    }

    if (resultValue instanceof Collection) {
      return ((Collection) resultValue).size();
    }

    return FUNCTION_RESULT_ROW_COUNT;
  }

  /**
   * Non-static inner class, so every instance also holds a reference to the enclosing generator.
   */
  private class StatusDto {
    /**
     * These fields are read directly by the column generators in createColumns, with no getters.
     */
    private TestElement testElement;
    private TestElementResult elementResult;

    StatusDto(TestElement testElement, TestElementResult elementResult) {
      this.testElement = testElement;
      this.elementResult = elementResult;
    }
  }
}
