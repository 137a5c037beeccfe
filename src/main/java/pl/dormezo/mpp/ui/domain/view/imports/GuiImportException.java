/*
 * Unchecked import exception that carries the ImportResult of a failed domain import, so the
 * caller can still report it.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.imports.ImportResult;

public class GuiImportException extends ImportException {

    private ImportResult importResult;

    public GuiImportException(String msg) {
        super(msg);
    }

    public GuiImportException(ImportResult importResult) {
        // The message is left empty; the result holds the details.
        this("");
        this.importResult = importResult;
    }

    public ImportResult getImportResult() {
        return importResult;
    }
}
