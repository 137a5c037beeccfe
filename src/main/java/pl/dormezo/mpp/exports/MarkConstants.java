package pl.dormezo.mpp.exports;

/**
 * Marker sheet with values for import process.
 *
 */
public final class MarkConstants {

    /**
     * Sheet name for mark.
     */
    public static final String SHEET_NAME = "Mark";

    /**
     * Holds only constants and is never instantiated.
     */
    private MarkConstants() {

    }


}
