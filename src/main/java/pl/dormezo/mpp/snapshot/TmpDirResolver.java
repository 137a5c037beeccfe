package pl.dormezo.mpp.snapshot;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The system temporary directory, under which snapshot work files are kept.
 */
public final class TmpDirResolver {
    public static final Path TMP_DIR = Paths.get(System.getProperty("java.io.tmpdir"));

    private TmpDirResolver() {
    }
}
