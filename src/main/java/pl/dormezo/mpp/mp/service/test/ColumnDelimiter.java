/*
 * Column separators for test data, each pairing the literal character with a regex for splitting.
 * The bar is escaped because a bare bar is regex alternation, while the comma regex is the
 * character itself.
 */
package pl.dormezo.mpp.mp.service.test;

public enum ColumnDelimiter {
    VERTICAL_BAR('|', "\\|"), COMMA(',');

    private final char delimiter;
    private final String regexPattern;

    ColumnDelimiter(char delimiter) {
        this(delimiter, String.valueOf(delimiter));
    }

    ColumnDelimiter(char delimiter, String regexPattern) {
        this.delimiter = delimiter;
        this.regexPattern = regexPattern;
    }

    public static ColumnDelimiter getDefaultDelimiter() {
        return VERTICAL_BAR;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public String getRegexPattern() {
        return regexPattern;
    }
}
