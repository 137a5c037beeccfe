/*
 * Opens class path resources as UTF-8 readers, turning a missing resource into an exception rather
 * than a null.
 */
package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ResourceUtils {

    private ResourceUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Opens a class path resource as UTF-8 text; FileNotFoundException when there is no such resource.
     */
    public static BufferedReader getBufferedReader(String resource) throws IOException {
        // Looked up through this class's loader, so the name is a path from the class path root
        // with no leading slash.
        InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException("class path resource not found: " + resource);
        }
        // The caller owns the reader; closing it closes the stream.
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
