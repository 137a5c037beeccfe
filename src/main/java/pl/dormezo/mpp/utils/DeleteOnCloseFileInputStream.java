/*
 * Lets a reader of a temporary file remove it just by closing the stream, as BasicExporter does
 * for each file it copies into a zip.
 */
package pl.dormezo.mpp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a temporary file and deletes it when the stream is closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream {

    private final File file;

    public DeleteOnCloseFileInputStream(String filename) throws FileNotFoundException {
        this(new File(filename));
    }

    public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Runs even if closing fails; a file that is already gone is no error.
            Files.deleteIfExists(file.toPath());
        }
    }
}
