/*
 * Enum of CSS style-class names; BOLD carries "bold-label".
 */
package pl.dormezo.hyperon.ui;

public enum CSS {
    BOLD("bold-label");
    private final String style;

    CSS(String str) {
        this.style = str;
    }

    public String getStyle() {
        return style;
    }
}
