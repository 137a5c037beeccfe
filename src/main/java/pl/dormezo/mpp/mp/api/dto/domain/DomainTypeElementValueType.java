package pl.dormezo.mpp.mp.api.dto.domain;

import java.util.Arrays;

public enum DomainTypeElementValueType {

    FUNCTION("$f"),
    PARAMETER("$p"),
    UTIL_FUNCTION("$u"),
    LITERAL("");

    /**
     * True when refName starts with a prefix ("$f", "$p" or "$u"), including when it equals
     * one exactly. LITERAL is skipped, and null gives false.
     */
    static boolean containsAnyPrefix(String refName) {
        return Arrays.stream(DomainTypeElementValueType.values())
                .filter(type -> type != LITERAL)
                .anyMatch(type -> refName != null && refName.startsWith(type.prefix));
    }

    private final String prefix;

    public String getPrefix() {
        return prefix;
    }

    DomainTypeElementValueType(String prefix) {
        this.prefix = prefix;
    }
}
