package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

/**
 * A step of the profile import that reads the entries of one snapshot directory.
 */
interface SnapshotProfileImportChainElement<T> {

    T execute(DirectoryStream<Path> stream) throws IOException;
}
