/*
 * Static helpers that build HTML snippets for button captions. Each one fills a String.format
 * template with an icon code, a label and, for some, a shortcut text. The icon becomes a span with
 * the class "mpp-icon-" plus the code. The shortcut goes into a second span placed after a line
 * break.
 */
package pl.dormezo.hyperon.ui.component;

import pl.dormezo.hyperon.ui.component.icon.Icon;

public class ButtonStylesProvider {

    /**
     * Templates take their placeholders in this order: icon code, label, shortcut. The first two
     * templates prefix the shortcut with the modifier keys, and the third shows it as given.
     */
    private static final String ICON_AND_TOOLTIP_WITH_ALT_STYLE =
            "<span class='mpp-icon-%s'></span>" + "%s" + "<br>" + "<span class='label-tooltip'>alt + %s</span>";

    private static final String ICON_AND_TOOLTIP_WITH_SHIFT_AND_ALT_STYLE =
            "<span class='mpp-icon-%s'></span>" + "%s" + "<br>" + "<span class='label-tooltip'>shift + alt + %s</span>";

    private static final String ICON_AND_TOOLTIP_STYLE =
            "<span class='mpp-icon-%s'></span>" + "%s" + "<br>" + "<span class='label-tooltip'>%s</span>";

    private static final String ICON_BUTTON_STYLE = "<span class='mpp-icon-%s'></span>" + " %s";

    private static final String ICON_STYLE = "<span class='mpp-icon-%s'></span>";

    /**
     * Throws, so the class cannot be instantiated even from inside itself.
     */
    private ButtonStylesProvider() {
        throw new UnsupportedOperationException();
    }

    /**
     * For example, an icon with code "save", the label "Save" and the shortcut "S" give the save
     * icon span, then "Save", a line break, and a tooltip span reading "alt + S".
     */
    public static String getIconAndShortcutStyle(Icon icon, String buttonLabel, String shortcut) {
        return String.format(ICON_AND_TOOLTIP_WITH_ALT_STYLE, icon.getCode(), buttonLabel, shortcut);
    }

    public static String getIconAndTwoModifierKeysShortcutsStyle(Icon icon, String buttonLabel, String shortcut) {
        return String.format(ICON_AND_TOOLTIP_WITH_SHIFT_AND_ALT_STYLE, icon.getCode(), buttonLabel, shortcut);
    }

    public static String getIconStyle(Icon icon, String buttonLabel) {
        return String.format(ICON_BUTTON_STYLE, icon.getCode(), buttonLabel);
    }

    /**
     * Takes the raw icon name instead of an Icon, so the caller supplies the class suffix
     * directly.
     */
    public static String getIconStyle(String iconName) {
        return String.format(ICON_STYLE, iconName);
    }

    public static String getIconStyle(Icon icon) {
        return String.format(ICON_STYLE, icon.getCode());
    }

    public static String getSimpleIconAndShortcutStyle(Icon icon, String buttonLabel, String shortcut) {
        return String.format(ICON_AND_TOOLTIP_STYLE, icon.getCode(), buttonLabel, shortcut);
    }
}
