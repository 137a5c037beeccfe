package pl.dormezo.mpp.imports;

/**
 * Told about each file (or phase) an import or export moves to.
 */
public interface ProgressListener {

    void nextFile(String filename);

    void nextFile(String filename, int totalFiles);
}
