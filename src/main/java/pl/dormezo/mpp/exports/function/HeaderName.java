package pl.dormezo.mpp.exports.function;

/**
 * Nazwy kolumn nagłówka pliku Excela z definicjami funkcji.
 *
 */
public enum HeaderName {
    NAME,
    TYPE,
    FUNCTION,
    FUNCTION_ARGS,
    CATEGORIES,
    REGION,
    LOG_LEVEL,
    DESCRIPTION;

    /**
     * Returns the lowercase name, e.g. FUNCTION_ARGS becomes "function_args".
     */
    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}
