/*
 * Carries the outcome of reading one source file: the file's path, fixed at construction, a status
 * that can be replaced later, and a function model attached afterwards. Callers write messages
 * through the composer, and getMessage returns the composer's text.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import java.nio.file.Path;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

public final class FunctionReadingResult {

    private GeneralImportStatus status;
    private final Path sourcePath;
    /**
     * Created with each result, so getMessageComposer never returns null.
     */
    private final ImportMessageComposer messageComposer = new ImportMessageComposer();
    /**
     * Stays null until setFunctionModel is called.
     */
    private FunctionModel functionModel;

    public FunctionReadingResult(GeneralImportStatus status, Path sourcePath) {
        this.status = status;
        this.sourcePath = sourcePath;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public FunctionModel getFunctionModel() {
        return functionModel;
    }

    public GeneralImportStatus getStatus() {
        return status;
    }

    public void setFunctionModel(FunctionModel functionModel) {
        this.functionModel = functionModel;
    }

    public void setStatus(GeneralImportStatus status) {
        this.status = status;
    }

    public ImportMessageComposer getMessageComposer() {
        return messageComposer;
    }

    /**
     * Package-private; returns the composer's toString output.
     */
    String getMessage() {
        return messageComposer.toString();
    }
}
