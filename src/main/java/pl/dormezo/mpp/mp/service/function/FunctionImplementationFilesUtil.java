/*
 * Static helpers that map function types RHINO, GROOVY and PYTHON to implementation file
 * extensions and back, used to build file names and validate names or extensions. The private
 * constructor throws, so even a reflective instantiation fails.
 */
package pl.dormezo.mpp.mp.service.function;

import com.google.common.collect.ImmutableMap;

import io.oblevik.runtime.function.FunctionType;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public final class FunctionImplementationFilesUtil {

    private FunctionImplementationFilesUtil() { throw new UnsupportedOperationException(); }

    public static final String JS = ".js";
    public static final String GROOVY = ".groovy";
    public static final String PYTHON = ".py";

    /**
     * ImmutableMap.of keeps this insertion order and holds only these three types. Looking up any
     * other type yields null.
     */
    private static final Map<FunctionType, String> FUNCTION_FILE_EXTENSION = ImmutableMap.of(
        FunctionType.RHINO, JS,
        FunctionType.GROOVY, FunctionImplementationFilesUtil.GROOVY,
        FunctionType.PYTHON, FunctionImplementationFilesUtil.PYTHON
    );

    public static boolean isValidExtension(String extension) {
        // The test is the known extension ending with the argument. For example ".py", "py" and
        // even "y" all match ".py". A blank argument is always rejected.
        return FUNCTION_FILE_EXTENSION.values().stream().anyMatch(
                ext -> StringUtils.isNotBlank(extension) && ext.endsWith(extension));
    }

    public static boolean isValidFileName(String fileName) {
        // Here the file name must end with a full known extension, case-sensitively. "calc.groovy"
        // passes; "calc.PY" and a blank name fail.
        return FUNCTION_FILE_EXTENSION.values().stream().anyMatch(
                ext -> StringUtils.isNotBlank(fileName) && fileName.endsWith(ext));
    }

    public static String getSupportedExtensionsFormatted() {
        // Sorted output gives "'.groovy', '.js', '.py'": the values joined with quote-comma-quote
        // and wrapped in single quotes.
        return FUNCTION_FILE_EXTENSION.values().stream()
            .sorted()
            .collect(Collectors.joining("', '", "'", "'"));
    }

    public static Set<String> getSupportedExtensions() {
        // A new naturally ordered TreeSet is built on every call, so callers get the same sorted
        // order as the formatted string.
        return new TreeSet<>(FUNCTION_FILE_EXTENSION.values());
    }

    public static String getFileName(FunctionDto function) {
        Objects.requireNonNull(function);
        // For a function named "calc" of type GROOVY this yields "calc.groovy".
        return function.getName() + getExtensionOf(function);
    }

    public static String getExtensionOf(FunctionDto function) {
        FunctionType type = FunctionType.of(function.getType());
        return FUNCTION_FILE_EXTENSION.get(type);
    }

    public static FunctionType getFunctionType(String extension) {
        // Matching ignores case and accepts the extension with or without its dot, so "JS" and
        // ".Js" both give RHINO. A null or unknown extension falls through to null.
        if(JS.equalsIgnoreCase(extension) || getDotlessExtension(JS).equalsIgnoreCase(extension)) {
            return FunctionType.RHINO;
        } else if (GROOVY.equalsIgnoreCase(extension) || getDotlessExtension(GROOVY).equalsIgnoreCase(extension)) {
            return FunctionType.GROOVY;
        } else if (PYTHON.equalsIgnoreCase(extension) || getDotlessExtension(PYTHON).equalsIgnoreCase(extension)) {
            return FunctionType.PYTHON;
        }
        return null;
    }

    private static String getDotlessExtension(String extension) {
        // Only a single leading dot is stripped. A null or empty value is returned unchanged.
        if (!StringUtils.isEmpty(extension) && extension.charAt(0) == '.') {
            return extension.substring(1);
        }
        return extension;
    }
}
