package pl.dormezo.mpp.util.ui.exportimport;

/**
 * Imports a file once it is uploaded to the given path.
 */
public interface UploadedFileImporter {

    void startImport(String uploadedFilename);
}
