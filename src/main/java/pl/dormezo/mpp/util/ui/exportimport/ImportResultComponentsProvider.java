/*
 * Default methods build the body of the import summary, and each implementation supplies the
 * column layout, grid placement and dialog height. An implementation's showDetails is expected to
 * call createProcessInterruptedLabel and then createGridWithImportStatus. That method fills the
 * grid with the per-file statuses and calls addColumns and then addGridStyleAndPosition. The
 * createSucceed helpers turn each row's status into an icon label for component columns.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.Messages;

public interface ImportResultComponentsProvider {

    void showDetails(ImportStatus result, String codeGridCaption, VerticalLayout verticalLayout);

    void addColumns(Grid<ImportStatus.FileImportStatus> grid, String codeGridCaption);

    void addGridStyleAndPosition(Grid<ImportStatus.FileImportStatus> grid, VerticalLayout verticalLayout);

    int getImportResultDialogHeight();

    default void createGridWithImportStatus(ImportStatus result, String codeGridCaption, VerticalLayout verticalLayout) {
        // The items are set before addColumns runs. Selection is off because the grid only shows
        // results.
        Grid<ImportStatus.FileImportStatus> grid = Grids.nestedHyperonGrid();
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.setItems(result.getFilesStatus());
        addColumns(grid, codeGridCaption);
        addGridStyleAndPosition(grid, verticalLayout);
    }

    /**
     * Adds the HTML notice only when the import was interrupted; otherwise the layout is left
     * unchanged.
     */
    default void createProcessInterruptedLabel(ImportStatus result, VerticalLayout verticalLayout) {
        if (result.isInterrupted()){
            verticalLayout.addComponent(new Label(Messages.message("import.progressWindow.process.interrupted"), ContentMode.HTML));
        }
    }

    default Label createSucceedColumn(ImportStatus.FileImportStatus dto){
        return dto.isSucceed() ? createYesButton() : createBlockButton();
    }

    /**
     * Works like createSucceedColumn, but a succeeded row whose status is SKIP gets the skip icon
     * instead of yes. A failed row gets the block icon whatever its status.
     */
    default Label createSucceedColumnIncludedSkip(ImportStatus.FileImportStatus dto){
        return dto.isSucceed() ? getYesOrSkipButton(dto) : createBlockButton();
    }

    default Label getYesOrSkipButton(ImportStatus.FileImportStatus dto) {
        return dto.getStatus() == ImportStatus.FileImportStatus.Status.SKIP ? createSkippButton() : createYesButton();
    }

    default Label createYesButton(){
        return new Label(ButtonStylesProvider.getIconStyle(Icon.YES), ContentMode.HTML);
    }

    default Label createSkippButton() {
        return new Label(ButtonStylesProvider.getIconStyle(Icon.SKIP), ContentMode.HTML);
    }

    default Label createBlockButton(){
        return new Label(ButtonStylesProvider.getIconStyle(Icon.BLOCK), ContentMode.HTML);
    }
}
