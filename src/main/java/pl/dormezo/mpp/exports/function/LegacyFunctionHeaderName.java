package pl.dormezo.mpp.exports.function;

/**
 * Column names of function sheets written before the rhino prefix was dropped.
 */
public enum LegacyFunctionHeaderName {
    RHINO_FUNCTION(HeaderName.FUNCTION),
    RHINO_FUNCTION_ARGS(HeaderName.FUNCTION_ARGS);

    private final HeaderName current;

    LegacyFunctionHeaderName(HeaderName current) {
        this.current = current;
    }

    public HeaderName getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}
