package pl.dormezo.mpp.snapshot;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Snapshot zip files, handled as zip file systems.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Creates a new zip (an existing one is kept) and opens it; the caller closes it.
     */
    public static FileSystem createZipFileSystem(Path zipPath) throws IOException {
        return open(zipPath, Collections.singletonMap("create", "true"));
    }

    /**
     * Opens an existing zip; the caller closes it.
     */
    public static FileSystem getZipFileSystem(Path zipPath) throws IOException {
        return open(zipPath, Collections.emptyMap());
    }

    /**
     * Puts a file, or a directory with all it holds, into the zip (made if absent), under its path
     * relative to its parent directory; entries of the same path are replaced.
     */
    public static void createOrUpdate(Path zipPath, Path source) throws IOException {
        Path base = source.toAbsolutePath().getParent();
        try (FileSystem zip = createZipFileSystem(zipPath); Stream<Path> walk = Files.walk(source)) {
            List<Path> paths = walk.map(Path::toAbsolutePath).collect(Collectors.toList());
            for (Path path : paths) {
                Path target = zip.getPath("/", base.relativize(path).toString().replace('\\', '/'));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    if (target.getParent() != null) {
                        Files.createDirectories(target.getParent());
                    }
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static FileSystem open(Path zipPath, Map<String, ?> env) throws IOException {
        return FileSystems.newFileSystem(URI.create("jar:" + zipPath.toAbsolutePath().toUri()), env);
    }
}
