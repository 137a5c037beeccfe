/*
 * Lists the accepted import file extensions; getSuffix returns each with a leading dot.
 */
package pl.dormezo.mpp.imports.function;

public enum CorrectFileSuffixes {
    DEFINITION("xlsx");

    private String suffix;

    CorrectFileSuffixes(String suffix) {
        this.suffix = suffix;
    }

    /**
     * The dot is added here, so DEFINITION yields ".xlsx".
     */
    public String getSuffix() {
        return "." + suffix;
    }
}
