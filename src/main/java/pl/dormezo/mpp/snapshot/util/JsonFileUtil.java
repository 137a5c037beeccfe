/*
 * Reads and writes single objects as JSON files through one static Jackson mapper. Instances
 * cannot be created.
 */
package pl.dormezo.mpp.snapshot.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class JsonFileUtil {
    private JsonFileUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * findAndRegisterModules adds every Jackson module found on the classpath, so types such as
     * Java time values serialize without extra setup.
     */
    private static final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    public static <T> Optional<T> readFile(Class<T> clazz, Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        // An empty file yields Optional.empty instead of a parse error; any other content must
        // parse as the requested type or an exception is thrown.
        return bytes.length == 0 ? Optional.empty() : Optional.of(mapper.readValue(bytes, clazz));
    }

    public static <T> void writeToFile(T config, Path configPath) throws IOException {
        // A null object writes nothing and leaves any existing file as it was.
        if (config != null) {
            mapper.writeValue(configPath.toFile(), config);
        }
    }
}
