/*
 * Shows one job's import results in a modal, centred 900 by 500 pixel window titled with the job
 * name through enumMessage, holding a full-size grid of status, path and message columns.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import com.vaadin.ui.Grid;
import com.vaadin.ui.Window;

import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

/**
 * Lists the invalid results of one snapshot import job.
 */
class InvalidResultsWindow extends Window {

    private static final long serialVersionUID = 1L;

    InvalidResultsWindow(GridJobResultDto jobResult) {
        super(enumMessage(jobResult.getName()));
        setModal(true);
        setWidth(900, Unit.PIXELS);
        setHeight(500, Unit.PIXELS);
        center();
        Grid<GridImportResultDto> grid = new Grid<>();
        grid.setSizeFull();
        // Status values are shown through enumMessage; only this column gets a fixed width, 120
        // pixels.
        grid.addColumn(GridImportResultDto::getStatus, status -> enumMessage(status)).setCaption(message("common.column.status")).setWidth(120);
        grid.addColumn(GridImportResultDto::getPath).setCaption(message("common.column.path"));
        grid.addColumn(GridImportResultDto::getMessage).setCaption(message("common.column.message"));
        grid.setItems(jobResult.getImportResultDtos());
        setContent(grid);
    }
}
