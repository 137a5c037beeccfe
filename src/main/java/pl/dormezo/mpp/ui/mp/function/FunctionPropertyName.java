/*
 * Holds the string constants used as function property names; several constants differ from their
 * values, for example TAGS is "categories" and CODES is "functionCodes".
 */
package pl.dormezo.mpp.ui.mp.function;

public class FunctionPropertyName {

    /**
     * The constructor is private and always throws, so the class can never be instantiated, not
     * even through reflection.
     */
    private FunctionPropertyName() {
        throw new UnsupportedOperationException();
    }

    public static final String NAME = "name";
    public static final String TAGS = "categories";
    public static final String REGION = "regionString";
    public static final String OPERATOR = "operator";
    public static final String DATE_FROM = "updateDateFrom";
    public static final String DATE_TO = "updateDateTo";
    public static final String CODES = "functionCodes";
    public static final String TYPE = "type";
    public static final String INFO = "info";
    public static final String LAST_CHANGE = "lastChange";
}
