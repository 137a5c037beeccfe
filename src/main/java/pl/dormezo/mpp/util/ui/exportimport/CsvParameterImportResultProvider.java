package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.Messages;

/**
 * Import result dialog implementation for CSV parameter import.<br/>
 * Result dialog has 2 parts:<br/>
 * <ol>
 *     <li>Message about interrupted import process</li>
 *     <li>List of file's statuses</li>
 * </ol>
 */
public class CsvParameterImportResultProvider implements ImportResultComponentsProvider {

	private static final int IMPORT_RESULT_DIALOG_HEIGHT = 550;

	@Override
	public void showDetails(ImportStatus result, String codeGridCaption, VerticalLayout verticalLayout) {
		// Unlike the default provider, no file statistic is shown; only the interruption message
		// and the status grid.
		createProcessInterruptedLabel(result, verticalLayout);

		createGridWithImportStatus(result, codeGridCaption, verticalLayout);
	}

	/**
	 * {@inheritDoc}
	 * @param grid table that contains import elements basic info and data
	 * @param codeGridCaption message key of the code column caption
	 */
	@Override
	public void addColumns(Grid<ImportStatus.FileImportStatus> grid, String codeGridCaption) {
		// Columns do not grow to their content, so each description generator shows the full cell
		// text as a tooltip.
		grid.addColumn(ImportStatus.FileImportStatus::getFilename)
				.setDescriptionGenerator(ImportStatus.FileImportStatus::getFilename)
				.setCaption(Messages.message("table.column.name")).setWidth(350)
				.setMinimumWidthFromContent(false)
				.setId("filename").setResizable(false);

		// The caption is looked up from the key passed in, so callers choose the code column's
		// title.
		grid.addColumn(ImportStatus.FileImportStatus::getCode)
				.setDescriptionGenerator(ImportStatus.FileImportStatus::getCode)
				.setCaption(Messages.message(codeGridCaption))
				.setMaximumWidth(350)
				.setMinimumWidthFromContent(false)
				.setId("code").setResizable(false);

		// Fixed 50 px status column, centred by the status-center-cell style.
		grid.addComponentColumn(this::createSucceedColumnIncludedSkip)
				.setStyleGenerator(status -> "status-center-cell")
				.setWidth(50).setId("succeed").setResizable(false);

		grid.addColumn(ImportStatus.FileImportStatus::getFaultInfo)
				.setDescriptionGenerator(ImportStatus.FileImportStatus::getFaultInfo)
				.setCaption(Messages.message("table.column.description")).setWidth(200)
				.setMinimumWidthFromContent(false)
				.setId("faultInfo").setResizable(false);
	}

	@Override
	public void addGridStyleAndPosition(Grid<ImportStatus.FileImportStatus> grid, VerticalLayout verticalLayout) {
		verticalLayout.addComponent(grid);
		// Expand ratio 1 gives the grid all height left over in the layout.
		verticalLayout.setExpandRatio(grid, 1);
	}

	/**
	 * Get dialog height based on grid content.
	 * For CSV parameter grid is quiet more complex and shall be shown in bigger area.
	 * @return dialog height in pixels
	 */
	@Override
	public int getImportResultDialogHeight() {
		// Pixels; same height as the default provider.
		return IMPORT_RESULT_DIALOG_HEIGHT;
	}
}
