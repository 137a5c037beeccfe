/*
 * Converts objects to and from JSON text with Jackson. The Writer and Reader methods do the work,
 * and the String overloads only wrap a StringWriter or StringReader around them. Each call builds
 * its own ObjectMapper, so no mapper state is shared between calls. Any failure surfaces as an
 * unchecked RuntimeException that carries the original cause.
 */
package pl.dormezo.mpp.mp.service.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ObjectReaderWriter {

	public void write(Object objToWrite, Writer out) {
        try {
            ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            // Output is pretty-printed, and with Jackson's default settings the target writer is
            // closed after writing.
            objectMapper.writeValue(out, objToWrite);
        } catch (Exception e) {
            throw new RuntimeException("Error writing to json", e);
        }
    }

    public <T> T read(Class<T> type, Reader source) {
        try {
			// Write and this read path register the Jackson modules found on the classpath (java.time
			// among them); readMap uses a plain mapper.
			ObjectMapper objectMapper = new ObjectMapper()
					.registerModule(new Jdk8Module())
					.findAndRegisterModules();
			return objectMapper.readValue(source, type);
        } catch (Exception e) {
            // The message holds the Class's toString form, such as "class java.lang.String".
            throw new RuntimeException("Error reading " + type + " from json", e);
        }
    }

    /**
     * Brak co prawda wsparcia dla sprawdzania typów wartości, ale nie powinno być z tym duzego problemu
     */
    public <K, V> Map<K, V> readMap(Reader source) {

        try {
            // K and V are erased at runtime, so values come back in Jackson's untyped forms such
            // as maps, lists, strings and numbers.
            TypeReference<Map<K, V>> typeRef = new TypeReference<Map<K, V>>() {
            };
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(source, typeRef);

        } catch (Exception e) {
            throw new RuntimeException("Error reading Map from json", e);
        }
    }

    public String write(Object objToWrite) {
        StringWriter writer = new StringWriter();
        // Goes through the Writer form, so the returned string is the same indented JSON.
        write(objToWrite, writer);
        return writer.toString();
    }

    public <T> T read(Class<T> type, String content) {
        return read(type, new StringReader(content));
    }

    public <K, V> Map<K, V> readMap(String source) {
        return readMap(new StringReader(source));
    }

}
