package pl.dormezo.mpp.imports;

/**
 * Receives the status of a finished import.
 */
@FunctionalInterface
public interface ImportResultHandler {

    void handleResult(ImportStatus status);
}
