/*
 * Outcome of one import: DONE and SKIP are shared constants with no info, while ERROR results are
 * created per call through error with a message. toString shows only the status name.
 */
package pl.dormezo.mpp.mp.service;

public class ImportResult {
    public static final ImportResult DONE = new ImportResult(ImportStatus.DONE, null);
    public static final ImportResult SKIP = new ImportResult(ImportStatus.SKIP, null);

    private final ImportStatus status;
    private final String info;

    private ImportResult(ImportStatus status, String info) {

        this.status = status;
        this.info = info;
    }

    public static ImportResult error(String info) {
        return new ImportResult(ImportStatus.ERROR, info);
    }

    @Override
    public String toString() {
        return status.name();
    }

    public ImportStatus getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public enum ImportStatus {
        DONE,
        SKIP,
        ERROR
    }
}
