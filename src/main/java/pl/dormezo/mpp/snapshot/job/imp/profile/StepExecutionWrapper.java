/*
 * Opens a directory listing for a path, hands it to a chain element, and closes the listing once
 * the element returns or throws.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class StepExecutionWrapper {

    public <T> T wrap(Path path, SnapshotProfileImportChainElement<T> parser) throws IOException {
        // An IOException from opening the directory goes to the caller. The stream is valid only
        // while execute runs, so the element must consume it there and not keep it.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            return parser.execute(stream);
        }
    }

}
