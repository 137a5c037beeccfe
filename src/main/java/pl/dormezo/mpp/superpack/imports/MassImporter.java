/*
 * Declares an import of an uploaded file that reports progress through a main listener and a
 * detail listener. It exposes its ImportStatus and a result-handling step, and tells the caller
 * whether to show detail progress and the final results.
 */
package pl.dormezo.mpp.superpack.imports;

import java.io.IOException;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * An import of an uploaded file run by a progress window.
 */
public interface MassImporter {

    void processUploadedFile() throws IOException, MissingRightsException;

    ImportStatus getImportStatus();

    void handleResult();

    void setProgressListener(ProgressListener progressListener);

    void setDetailProgressListener(IntegerProgressListener progressListener);

    boolean isDetailProgressActive();

    boolean showFinishResults();

    String getObjectHeader();
}
