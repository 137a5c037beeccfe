/*
 * Supplies the grid cell component for a job row. A null row gives no component, and a row with no
 * import result DTOs gets a localised "no messages" label. Any other row gets a show button whose
 * click opens an InvalidResultsWindow for that row in the current UI.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.mpp.ui.Messages;

class SnapshotImportMessageProvider implements ValueProvider<GridJobResultDto, Component> {

	private static final long serialVersionUID = 6677413878162639425L;

	@Override
	public Component apply(GridJobResultDto gridJobResultDto) {
		if (gridJobResultDto == null) {
			return null;
		}
		// An empty child list means there is nothing invalid to report, so a plain label takes the
		// place of the button.
		if (gridJobResultDto.getImportResultDtos().isEmpty()) {
			return createEmptyMessageLabel();
		}
		return createShowMessagesButton(gridJobResultDto);
	}

	private Label createEmptyMessageLabel() {
		return new Label(Messages.message("snapshot.window.import.grid.no.messages"));
	}

	private Button createShowMessagesButton(GridJobResultDto gridJobResultDto) {
		return createReportButton(gridJobResultDto);
	}

	private Button createReportButton(GridJobResultDto gridJobResultDto) {
		Button reportButton = GridButtons.createShowButton();
		reportButton.setDescription(Messages.message("snapshot.window.import.grid.errors.report"));
		// The row DTO is captured and read when the button is clicked.
		reportButton.addClickListener(event -> {
			InvalidResultsWindow invalidResultsWindow = new InvalidResultsWindow(gridJobResultDto);
			// UI.getCurrent() is resolved at click time, not when the button is created.
			UI.getCurrent().addWindow(invalidResultsWindow);
		});
		return reportButton;
	}
}
