package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Arrays;

public enum DomainTypeElementValueType {

    FUNCTION("$f"),
    PARAMETER("$p"),
    UTIL_FUNCTION("$u"),
    LITERAL("");

    /**
     * True only when refName equals a prefix exactly ("$f", "$p" or "$u"), not when it merely
     * starts with one. LITERAL is skipped, and null gives false.
     */
    static boolean containsAnyPrefix(String refName) {
        return Arrays.stream(DomainTypeElementValueType.values())
                .filter(type -> type != LITERAL)
                .anyMatch(type -> type.prefix.equals(refName));
    }

    private final String prefix;

    public String getPrefix() {
        return prefix;
    }

    DomainTypeElementValueType(String prefix) {
        this.prefix = prefix;
    }
}
