/*
 * Walks a folder tree of imported files and relies on per-folder states from the base visitor. A
 * subfolder with no known state is logged and left unprocessed. A failure on the starting folder
 * is rethrown and ends the walk. A failure on any other path is logged and the walk continues.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import javax.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;

import pl.dormezo.mpp.utils.files.AbstractStatefulFileVisitor;
import pl.dormezo.mpp.utils.files.FolderState;

class ParFunFileVisitor extends AbstractStatefulFileVisitor {
    @NotNull
    private Path startingFolder;

    ParFunFileVisitor(@NotNull FolderState startingFolderState, @NotNull Path startingFolder) {
        super(startingFolderState);
        this.startingFolder = startingFolder;
    }

    @Override
    protected void onUnknownSubFolderState(Path dir, FolderState parentState) {
        log.warn("Unexpected folder encountered in ZIP file (will not be processed): '{}'", dir);
    }

    @Override
    protected FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc) throws IOException {
        // Only the starting path, compared with Path.equals, is fatal here, because without it
        // there are no files to iterate.
        if (startingFolder.equals(dir)) {
            // przerywanie stepa - nie udalo sie przeiterowac po folderze z plikami
            throw exc;
        }
        // The exception is passed as the last argument so the logger prints its stack trace.
        log.error("Problem was encountered while processing folder '{}':", dir, exc);
        return FileVisitResult.CONTINUE;
    }

    @Override
    protected FileVisitResult onVisitFileFailure(Path file, IOException exc) throws IOException {
        // The same rule applies when a single-file failure is reported for the starting path
        // itself.
        if (startingFolder.equals(file)) {
            // przerywanie stepa - nie udalo sie przeiterowac po folderze z plikami
            throw exc;
        }
        log.error("Problem was encountered while processing file '{}':", file, exc);
        return FileVisitResult.CONTINUE;
    }
}
