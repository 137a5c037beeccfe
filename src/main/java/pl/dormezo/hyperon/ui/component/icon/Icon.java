/*
 * Enumerates icon identifiers, each constant holding a fixed string code that getCode returns; the
 * enum only maps constants to codes and keeps no other state.
 */
package pl.dormezo.hyperon.ui.component.icon;

public enum Icon {
    ALIAS("alias"),
    PIN("pin"),
    COPY("copy"),
    HISTORY("history"),
    SAVE("save"),
    IMPORT("import"),
    EXPORT("export"),
    EDIT("edit"),
    PLUS("plus"),
    EYE("eye"),
    DELETE("delete"),
    SEARCH("search"),
    SORTING("sorting"),
    LOCK("lock"),
    MAXIMIZE("maximize"),
    MINUS("minus"),
    SETTINGS("settings"),
    REFRESH("refresh"),
    CLOSE("close"),
    OPEN("open"),
    STAR("star"),
    BULLET("bullet"),
    ELLIPSIS("ellipsis"),
    /**
     * Codes do not always follow constant names: this one is arrow-light-right, so callers should
     * read getCode rather than build a code from name().
     */
    ARROW_RIGHT("arrow-light-right"),
    INFOTIP("infotip"),
    QUESTION("question"),
    HAMBURGER("hamburger"),
    CLEAR("clear"),
    REORDER("reorder"),
    KEY("key"),
    BLOCK("block"),
    SKIP("skip"),
    WARNING("warning"),
    TAG("tag"),
    DETACH_REGION("detach-region"),
    SET_REGION("set-region"),
    /**
     * Another code that differs from its constant name, so it cannot be derived by lowercasing the
     * name.
     */
    CODES_EXPORT("names-codes-export"),
    COMPARE("compare"),
    MASS_EXPORT("mass-export"),
    MARK_FROM_FILE("mark-from-file"),
    YES("yes"),
    ARROW_DOWN("arrow-down"),
    SITEMAP("sitemap"),
    HOME("home"),
    EYE_OUTLINE("eye-outline");

    private final String code;

    Icon(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
