package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.Messages;

/**
 * Standard import result dialog implementation.
 * Result dialog has 3 parts:
 * <ol>
 *     <li>Message about interrupted import process</li>
 *     <li>File import statistic</li>
 *     <li>List of file's statuses</li>
 * </ol>
 *
 * File statistic is based on {@link ImportStatus} counters.<br/>
 * Import statuses are represented in grid. Columns have limited width, so long cell text is cut off.
 * The full text is available using {@link Grid.Column#setDescriptionGenerator}.
 * Thanks to this information is accessible and does not hide other table elements.
 */
public class DefaultImportResultProvider implements ImportResultComponentsProvider {

	private static final int IMPORT_RESULT_DIALOG_HEIGHT = 550;

	/**
	 * {@inheritDoc}
	 * @param verticalLayout layout where all import processing message details will be placed
	 */
	@Override
	public void showDetails(ImportStatus result, String codeGridCaption, VerticalLayout verticalLayout) {
		// Order sets the layout: interruption message, file counts, then the status grid.
		createProcessInterruptedLabel(result, verticalLayout);

		showFileStatistic(result, verticalLayout);

		createGridWithImportStatus(result, codeGridCaption, verticalLayout);
	}

	/**
	 * {@inheritDoc}
	 * @param grid table that contains import elements basic info and data
	 * @param codeGridCaption message key of the code column caption
	 */
	@Override
	public void addColumns(Grid<ImportStatus.FileImportStatus> grid, String codeGridCaption) {
		// Widths are fixed and not resizable: filename 350 px, code at most 350 px, status 50 px,
		// description 200 px; full texts appear in tooltips.
		grid.addColumn(ImportStatus.FileImportStatus::getFilename)
				.setDescriptionGenerator(ImportStatus.FileImportStatus::getFilename)
				.setCaption(Messages.message("table.column.name")).setWidth(350)
				.setMinimumWidthFromContent(false)
				.setId("filename").setResizable(false);

		grid.addColumn(ImportStatus.FileImportStatus::getCode)
				.setDescriptionGenerator(ImportStatus.FileImportStatus::getCode)
				.setCaption(Messages.message(codeGridCaption))
				.setMaximumWidth(350)
				.setMinimumWidthFromContent(false)
				.setId("code").setResizable(false);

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
		// The grid takes all height left after the labels.
		verticalLayout.setExpandRatio(grid, 1);
	}

	/**
	 * {@inheritDoc}
	 * @return dialog height
	 */
	@Override
	public int getImportResultDialogHeight() {
		return IMPORT_RESULT_DIALOG_HEIGHT;
	}

	/**
	 * Show import statistic: total, imported, skipped and error file counts.
	 *
	 * @param result import statistic
	 * @param verticalLayout here statistic result will be added
	 */
	private void showFileStatistic(ImportStatus result, VerticalLayout verticalLayout) {
		// The total shown is the succeeded count, not the number of files read.
		int totalFiles = result.getSucceededCount();
		int skippedFiles = result.getSkippedCount();
		// Imported files are capped at total minus skipped: 10 succeeded, 3 skipped and 9
		// positively validated gives 7.
		int importedFiles = Math.min(result.getWithPositiveValidation(), totalFiles - skippedFiles);
		int errorFiles = result.getErrorsCount();
		// Labels use HTML content mode, so message text is rendered as markup.
		verticalLayout.addComponent(new Label(Messages.message("import.progressWindow.totalFiles", totalFiles), ContentMode.HTML));
		verticalLayout.addComponent(new Label(Messages.message("import.progressWindow.importedFiles", importedFiles), ContentMode.HTML));
		verticalLayout.addComponent(new Label(Messages.message("import.progressWindow.skippedFiles", skippedFiles), ContentMode.HTML));
		verticalLayout.addComponent(new Label(Messages.message("import.progressWindow.errorFiles", errorFiles), ContentMode.HTML));
	}

}
