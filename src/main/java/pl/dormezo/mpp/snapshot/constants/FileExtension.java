/*
 * Holds the dotted file extensions used for snapshot content, plus a helper that strips the
 * leading dot.
 */
package pl.dormezo.mpp.snapshot.constants;

import org.apache.commons.lang3.StringUtils;

/**
 * Constants for file extensions.
 */
public final class FileExtension {
    public static final String CSV = ".csv";
    public static final String JSON = ".json";
    public static final String DEF = ".def";
    public static final String INFO = ".info";
    public static final String VER = ".ver";
    public static final String XML = ".xml";
    public static final String MAT = ".mat";

    /**
     * Throwing here also stops instantiation through reflection, not just through ordinary calls.
     */
    private FileExtension() {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes only one leading dot: ".csv" becomes "csv", "csv" is returned unchanged, ".tar.gz"
     * becomes "tar.gz", and null or "" comes back as given.
     */
    public static String getExtensionWithoutExtension(String extension) {
        if (!StringUtils.isEmpty(extension) && extension.charAt(0) == '.') {
            return extension.substring(1);
        }
        return extension;
    }
}
