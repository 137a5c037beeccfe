/*
 * Builds a Vaadin cell layout that shows the outcome of one test element. The cell holds a
 * coloured dot, an info button that opens the result's log window, and an optional rows-count
 * label. When there is no result, the cell holds only a white dot. The result is fixed at
 * construction and read again when the button is clicked.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.test.UIHelper;

public class TestElementResultIndicator {

	private final TestElementResult result;

	public TestElementResultIndicator(TestElementResult result) {
		this.result = result;
	}

	public VerticalLayout generateTestElementResultIndicator() {
		final VerticalLayout cellLayout = Layouts.verticalLayoutWithoutSpacing();
		cellLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);

		if (result == null) {
			addEmptyIndicator(cellLayout);
		} else {
			final Label elementResultIcon = getElementResultIcon();
			elementResultIcon.setDescription(Messages.message("test.designer.resultIndicator.tooltip", Messages.enumMessage(result.getResultType())));

			cellLayout.addComponent(addLogsButton(elementResultIcon));

			final Label rows = UIHelper.getRowsCountLabel(result, UIHelper.RowsCountLabelComposition.TWO_ROWS);
			// The rows label is added only when its text is non-blank, so a result without row
			// counts leaves just the icon bar.
			if (StringUtils.isNotBlank(rows.getValue())) {
				cellLayout.addComponent(rows);
			}
		}

		return cellLayout;
	}

	private void addEmptyIndicator(VerticalLayout cellLayout) {
		cellLayout.addComponent(LabelsIcon.buildWhiteDot());
	}

	/**
	 * Despite its name, this builds a new horizontal bar holding the given icon followed by the
	 * info button, and returns it without adding it anywhere.
	 */
	private Component addLogsButton(Label indicator) {
		final HorizontalLayout topBar = Layouts.horizontalLayoutWithoutSpacing();
		topBar.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);

		topBar.addComponent(indicator);
		final Button details = GridButtons.createInfoButton();
		details.setDescription(Messages.message("test.designer.resultIndicator.detailsTooltip", Messages.enumMessage(result.getResultType())));
		// The listener captures this indicator, so the log window opens for the result held since
		// construction.
		details.addClickListener(event -> showResultMessagesWindow());
		topBar.addComponent(details);
		return topBar;
	}

	private void showResultMessagesWindow() {
		new ErrorLogView(result).openWindow();
	}

	private Label getElementResultIcon() {
		// ERROR and FAILURE share the red dot. Any type not listed falls to the white dot, which
		// is also used for a missing result.
		switch (result.getResultType()) {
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

}
