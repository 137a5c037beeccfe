package pl.dormezo.hyperon.ui.component;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders a keyboard shortcut such as "Ctrl+S" as HTML, each key in its own kbd element.
 */
public final class ShortcutTextProvider {

    private ShortcutTextProvider() {
    }

    public static String getFullShortcut(String text) {
        StringBuilder html = new StringBuilder();
        for (String key : text.split("\\+")) {
            if (html.length() > 0) {
                html.append('+');
            }
            html.append("<kbd>").append(StringEscapeUtils.escapeHtml4(key.trim())).append("</kbd>");
        }
        return html.toString();
    }
}
