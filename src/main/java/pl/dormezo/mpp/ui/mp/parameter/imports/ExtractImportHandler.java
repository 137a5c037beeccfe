/*
 * Collects per-element comparison results passed in through addStatus and counts them by status.
 * When an import ends, handleResult shows a notification if the import was interrupted or not
 * every item succeeded. Otherwise it opens a dialog with the counts, one check box per status and
 * a grid of every result. The sorted code set starts with every added code and is rebuilt whenever
 * a check box changes. Accepting the dialog serializes that set into a function or parameter
 * filter, chosen by the constructor flag, and fires a show event for the configured presenter.
 * Every addStatus call must come before handleResult, because the dialog reads the counters when
 * it is built.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import static pl.dormezo.mpp.utils.Messages.enumMessage;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.extract.ComparisonStatus;
import pl.dormezo.mpp.mp.api.dto.extract.ExtractComparisonStatus;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonFunctionUIFilterSerializator;
import pl.dormezo.mpp.util.ui.filter.ParameterFilterComponent;

public class ExtractImportHandler implements ImportResultHandler {
	private static final Logger log = LoggerFactory.getLogger(ExtractImportHandler.class);

	private final EventBus eventBus;
	private final FilterSerializator filterSerializator;
	private final Class<? extends ShowablePresenter> presenterToShow;

	/**
	 * Every added status in arrival order; the grid shows this list and checkBoxEvent rebuilds the
	 * selected codes from it.
	 */
	private List<ExtractComparisonStatus> comparisonResult = new ArrayList<>();
	/**
	 * One counter per status, changed only by updateStatistic; a status reaching its default
	 * branch is listed but not counted, so the counters can sum to less than the list size.
	 */
	private int equal = 0;
	private int equalDiffRegion = 0;
	private int different = 0;
	private int inList = 0;
	private int notInList = 0;

	/**
	 * A TreeSet keeps codes sorted and collapses duplicates, so two results with the same element
	 * code add one entry.
	 */
	private Set<String> selected = new TreeSet<>();
	/**
	 * Chooses the serializer branch in accept: a function filter when true, a parameter filter
	 * when false.
	 */
	private boolean function;

	public ExtractImportHandler(EventBus eventBus, FilterSerializator filterSerializator,
			Class<? extends ShowablePresenter> presenterToShow, boolean function) {
		this.eventBus = eventBus;
		this.filterSerializator = filterSerializator;
		this.presenterToShow = presenterToShow;
		this.function = function;
	}

	@Override
	public void handleResult(ImportStatus status) {
		// Interruption is checked first, so an interrupted import whose counts also differ shows
		// only the interrupted message.
		if(status.isInterrupted()) {
			Notification.show(Messages.message("parametrization.common.filters.extract.result.interupted"));
		} else if(status.getSucceededCount() != status.getTotalCount()) {
			Notification.show(Messages.message("parametrization.common.filters.extract.result.error"));
		}
		else new ComparisonResults().open();
	}

	/**
	 * Also adds the code to selected, which matches the dialog's initial state where every status
	 * check box is checked.
	 */
	public void addStatus(ExtractComparisonStatus extractComparisonStatus) {
		updateStatistic(extractComparisonStatus);
		comparisonResult.add(extractComparisonStatus);
		selected.add(extractComparisonStatus.getElementCode());
	}

	/**
	 * Switching on a null status throws a NullPointerException, as Java does for an enum switch;
	 * an unmatched value is only logged.
	 */
	private void updateStatistic(ExtractComparisonStatus extractComparisonStatus) {
		switch(extractComparisonStatus.getStatus()) {
		case DIFF:
			different++;
			break;
		case EQUAL:
			equal++;
			break;
		case EQUAL_DIFF_REGION:
			equalDiffRegion++;
			break;
		case NOT_IN_LIST:
			notInList++;
			break;
		case ONLY_IN_LIST:
			inList++;
			break;
		default:
			log.error("unknown status");
		}
	}

	/**
	 * Dialog built from the outer handler's counters, list and selected set; its five check boxes
	 * decide which codes go into the filter on accept.
	 */
	class ComparisonResults extends ConfirmDialogBox {

		private static final long serialVersionUID = -5958402273823449225L;

		private CheckBox equalComboBox;

		private CheckBox equalDiffRegionComboBox;

		private CheckBox diffComboBox;

		private CheckBox inListComboBox;

		private CheckBox notInListComboBox;

		ComparisonResults() {
			initComponents();
		}

		private void initComponents() {
			getLayout().setMargin(true);
			getLayout().setSpacing(true);
			getLayout().setHeightUndefined();
			getLayout().addComponent(statisticLayout());
			getLayout().addComponent(filtersLayout());
			getLayout().addComponent(createResultGrid());
			// The first dialog button is the accept button that checkBoxEvent later enables or
			// disables.
			getButtons().get(0).setCaption(Messages.message("parametrization.common.filters.extract.result.button"));
		}

		@Override
		public void accept() {
			// The dialog closes first; the show event then opens the presenter with a filter built
			// from selected as it stands now.
			close();
			ParameterFilterDto filter = new ParameterFilterDto();
			if(function) {
				filter.setFilter(filterSerializator.serializeFunction(
						new JsonFunctionUIFilterSerializator.Builder().withValue("").withCodes(new MultiCodeFilterComponent(selected,
								Messages.message("parametrization.common.filters.extract.message")))));
			} else {
				// Parameter form: empty value, four empty ParameterFilterComponent instances, the
				// selected codes and null as the last argument.
				filter.setFilter(filterSerializator.serialize("", new ParameterFilterComponent(), new ParameterFilterComponent(),
						new ParameterFilterComponent(), new ParameterFilterComponent(),
						new pl.dormezo.mpp.util.ui.filter.MultiCodeFilterComponent(selected,
								Messages.message("parametrization.common.filters.extract.message")), null));
			}
			eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(presenterToShow, filter));
		}

		@Override
		protected void configureDialogBox() {
			super.configureDialogBox();
			setCaption(Messages.message("parametrization.common.filters.extract.result.title"));
			setResizable(true);
			setWidth(650, Sizeable.Unit.PIXELS);
			setHeight(600, Sizeable.Unit.PIXELS);
		}

		/**
		 * Labels render HTML and take their counts when the dialog is built, so toggling check
		 * boxes does not change them.
		 */
		private HorizontalLayout statisticLayout() {
			HorizontalLayout statistic = new HorizontalLayout();
			statistic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.all",
					comparisonResult.size()), ContentMode.HTML));
			statistic.addComponent(new Label(
					Messages.message("parametrization.common.filters.extract.result.equal", equal),
					ContentMode.HTML));
			statistic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.equalDiffRegion",
					equalDiffRegion), ContentMode.HTML));
			statistic.addComponent(new Label(
					Messages.message("parametrization.common.filters.extract.result.diff", different),
					ContentMode.HTML));
			statistic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.onlyInList",
					inList), ContentMode.HTML));
			statistic.addComponent(new Label(Messages.message("parametrization.common.filters.extract.result.notInList",
					notInList), ContentMode.HTML));
			return statistic;
		}

		private HorizontalLayout filtersLayout() {
			HorizontalLayout filter = new HorizontalLayout();
			filter.setMargin(false);
			filter.setCaption(Messages.message("parametrization.common.filters.extract.result.filterSection"));
			createFilterComboBoxes(filter);
			return filter;
		}

		/**
		 * Each box starts checked, so before any change selected holds every added code.
		 */
		private void createFilterComboBoxes(HorizontalLayout filter) {
			equalComboBox = createCheckBox(enumMessage(ComparisonStatus.EQUAL));
			filter.addComponent(equalComboBox);
			equalDiffRegionComboBox = createCheckBox(enumMessage(ComparisonStatus.EQUAL_DIFF_REGION));
			filter.addComponent(equalDiffRegionComboBox);
			diffComboBox = createCheckBox(enumMessage(ComparisonStatus.DIFF));
			filter.addComponent(diffComboBox);
			inListComboBox = createCheckBox(enumMessage(ComparisonStatus.ONLY_IN_LIST));
			filter.addComponent(inListComboBox);
			notInListComboBox = createCheckBox(enumMessage(ComparisonStatus.NOT_IN_LIST));
			filter.addComponent(notInListComboBox);
		}

		private CheckBox createCheckBox(String caption) {
			CheckBox checkBox = new CheckBox(caption);
			// The value is set before the listener is attached, so checkBoxEvent does not run
			// while the other check box fields are still null and would throw in
			// isAnyCheckBoxHasValue.
			checkBox.setValue(true);
			checkBox.addValueChangeListener(event -> checkBoxEvent());
			return checkBox;
		}

		/**
		 * Accept is enabled only while at least one box is checked. For example, with only DIFF
		 * checked and results A (EQUAL) and B (DIFF), selected becomes {B}; with nothing checked,
		 * selected is empty and accept is disabled.
		 */
		private void checkBoxEvent() {
			getButtons().get(0).setEnabled(isAnyCheckBoxHasValue());
			selected.clear();
			comparisonResult.stream().filter(comparisonStatus -> filterComparisonStatus(comparisonStatus.getStatus())).forEach(this::addStatusToSelected);
		}

		private boolean isAnyCheckBoxHasValue() {
			return equalComboBox.getValue() || equalDiffRegionComboBox.getValue() || diffComboBox.getValue() || inListComboBox.getValue()
					|| notInListComboBox.getValue();
		}

		/**
		 * True only when the status matches a checked box; a status outside these five never
		 * matches.
		 */
		private boolean filterComparisonStatus(ComparisonStatus comparisonStatus) {
			if(equalComboBox.getValue() && comparisonStatus == ComparisonStatus.EQUAL) {
				return true;
			}
			if(equalDiffRegionComboBox.getValue() && comparisonStatus == ComparisonStatus.EQUAL_DIFF_REGION) {
				return true;
			}
			if(diffComboBox.getValue() && comparisonStatus == ComparisonStatus.DIFF) {
				return true;
			}
			if(inListComboBox.getValue() && comparisonStatus == ComparisonStatus.ONLY_IN_LIST) {
				return true;
			}
			return notInListComboBox.getValue() && comparisonStatus == ComparisonStatus.NOT_IN_LIST;
		}

		private void addStatusToSelected(ExtractComparisonStatus extractComparisonStatus) {
			selected.add(extractComparisonStatus.getElementCode());
		}

		/**
		 * The grid lists all results whatever the check boxes say, and rows cannot be selected.
		 */
		private Component createResultGrid() {
			Grid<ExtractComparisonStatus> grid = Grids.nestedHyperonGrid();
			grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
			grid.setItems(comparisonResult);
			grid.setSelectionMode(Grid.SelectionMode.NONE);
			grid.addColumn(item -> item.getElementCode()).
					setCaption(Messages.message("parametrization.common.filters.extract.result.code")).setId(
					"elementCode");
			// The style name is the status plus "cell", for example DIFF gives "DIFFcell".
			grid.addColumn(item -> item.getStatusRepresentation())
					.setCaption(Messages.message("parametrization.common.filters.extract.result.status")).setId(
					"statusMsg").setStyleGenerator(item -> item.getStatus() + "cell")
					.setWidth(155);
			return grid;
		}

	}

}
