/*
 * Shows import results in a modal window, with a TreeGrid above a close button. Each
 * GridJobResultDto becomes one row. Its columns hold a status icon whose tooltip is the status
 * name, the localized element name, the import counters and a message component. Counters held as
 * OptionalInt show "-" when empty.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.util.Collection;
import java.util.OptionalInt;

import pl.dormezo.hyperon.ui.component.factory.PopupButtons;

class SnapshotImportWindow extends Window {
    /**
     * Shown in counter columns whose OptionalInt is empty.
     */
    private static final String UNSUPPORTED_SIGN = "-";

    SnapshotImportWindow(Collection<GridJobResultDto> gridJobResultDtos) {
        initWindowSettings();
        init(gridJobResultDtos);
    }

    private void initWindowSettings() {
        setCaption(message("snapshot.window.import.results"));
        center();
        setHeight(300, Unit.PIXELS);
        setWidth(900, Unit.PIXELS);
        setModal(true);
        setResizable(false);
    }

    /**
     * Placement uses explicit cells (grid at row 0, button at row 1), so the order of the
     * addComponent calls does not affect the layout.
     */
    private void init(Collection<GridJobResultDto> gridJobResultDtos) {
        GridLayout gridLayout = createGridLayout();
        Button closeButton = createButton(this);
        TreeGrid<GridJobResultDto> treeGrid = createTreeGrid(gridJobResultDtos);
        gridLayout.addComponent(closeButton, 0, 1);
        gridLayout.addComponent(treeGrid, 0, 0);
        setContent(gridLayout);
    }


    private GridLayout createGridLayout() {
        // One column and two rows: results grid on top, close button below.
        GridLayout gridLayout = new GridLayout(1, 2);
        gridLayout.setSizeFull();
        gridLayout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        gridLayout.setMargin(false);
        return gridLayout;
    }

    /**
     * Column widths add up to the grid's 900 px (90+150+110+100+100+100+130+120), and no column is
     * resizable, so the layout stays fixed inside the 900 px window.
     */
    private TreeGrid<GridJobResultDto> createTreeGrid(Collection<GridJobResultDto> gridJobResultDtos) {
        String centerStyle = "v-align-center";
        TreeGrid<GridJobResultDto> treeGrid = new TreeGrid<>();
        treeGrid.setHeight(175, Unit.PIXELS);
        treeGrid.setWidth(900, Unit.PIXELS);
        treeGrid.addStyleNames("snapshot-hyperon-grid", "hyperon-grid");
        // The status cell is rendered as HTML from CommonIconImportStatusResolver.getIcon, and the
        // tooltip shows the raw enum name.
        treeGrid.addColumn(GridJobResultDto::getStatus)
                .setCaption(message("snapshot.window.import.grid.status"))
                .setDescriptionGenerator(o -> o.getStatus().name()).setWidth(90)
                .setRenderer(CommonIconImportStatusResolver::getIcon, new HtmlRenderer()).setResizable(false);
        treeGrid.addColumn(dto -> enumMessage(dto.getName()))
                .setCaption(message("snapshot.window.import.grid.element")).setWidth(150).setResizable(false);
        treeGrid.addColumn(GridJobResultDto::getImportCounter)
                .setCaption(message("snapshot.window.import.grid.imported"))
                .setStyleGenerator(gridJobResultDto -> centerStyle).setWidth(110).setResizable(false);
        treeGrid.addColumn(this::getDeletedCountOrNotSupportedSign)
                .setCaption(message("snapshot.window.import.grid.deleted"))
                .setStyleGenerator(gridJobResultDto -> centerStyle).setWidth(100).setResizable(false);
        treeGrid.addColumn(GridJobResultDto::getInvalidResultCounter)
                .setCaption(message("snapshot.window.import.grid.errors"))
                .setStyleGenerator(gridJobResultDto -> centerStyle).setWidth(100).setResizable(false);
        treeGrid.addColumn(this::getSkippedCountOrNotSupportedSign)
                .setCaption(message("snapshot.window.import.grid.skipped"))
                .setStyleGenerator(gridJobResultDto -> centerStyle).setWidth(100).setResizable(false);
        treeGrid.addColumn(this::getUnpublishedCounterOrNotSupportedSign)
                .setCaption(message("snapshot.window.import.grid.unpublished"))
                .setStyleGenerator(gridJobResultDto -> centerStyle).setWidth(130).setResizable(false);
        treeGrid.addComponentColumn(new SnapshotImportMessageProvider())
                .setCaption(message("snapshot.window.import.grid.message")).setWidth(120)
                .setStyleGenerator(dto -> centerStyle).setResizable(false);
        // The collection is set as flat items, so each result is a top-level row.
        treeGrid.setItems(gridJobResultDtos);
        return treeGrid;
    }

    private String getSkippedCountOrNotSupportedSign(GridJobResultDto dto) {
        return getUnsupportedSignOrNumber(dto.getSkipCounter());
    }

    private String getDeletedCountOrNotSupportedSign(GridJobResultDto dto) {
        return getUnsupportedSignOrNumber(dto.getDeletedCounter());
    }

    private String getUnpublishedCounterOrNotSupportedSign(GridJobResultDto dto) {
        return getUnsupportedSignOrNumber(dto.getUnpublishedCounter());
    }

    /**
     * OptionalInt.of(3) gives "3", and OptionalInt.empty() gives "-".
     */
    private String getUnsupportedSignOrNumber(OptionalInt possibleCounter) {
        if (possibleCounter.isPresent()) {
            return String.valueOf(possibleCounter.getAsInt());
        }
        return UNSUPPORTED_SIGN;
    }

    /**
     * The close button closes the window passed in, which here is this results window.
     */
    private Button createButton(Window window) {
        return PopupButtons.createCloseButton(event -> window.close());
    }
}
