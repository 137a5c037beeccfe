/*
 * Holds constants for the Vaadin theme: the theme name and window title used by the UI
 * annotations, image resources for logos, icons and the maximize and minimize arrows, and a
 * read-only map from editor theme names to preview images. All members are static, and the class
 * cannot be instantiated.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.server.ThemeResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UITheme {

    /**
     * Referenced by the Theme annotation on UIViewImpl, so changing it changes which theme folder
     * Vaadin loads.
     */
    public static final String THEME_NAME = "dormezo";

    /**
     * Used as the browser window title through the Title annotation on UIViewImpl.
     */
    public static final String APPLICATION_TITLE = "HYPERON";

    /**
     * ThemeResource paths resolve inside the active theme, so each image must exist under the
     * folder of the theme named by THEME_NAME.
     */
    public static final ThemeResource MPP_START_LOGO = new ThemeResource("img/hyperon-logo-start-screen.png");

    public static final ThemeResource ICON_USER = new ThemeResource("img/user.png");

    public static final ThemeResource MAXIMIZE = new ThemeResource("img/accordion/arrow_out.png");

    public static final ThemeResource MINIMAZE = new ThemeResource("img/accordion/arrow_in.png");

    public static final ThemeResource ICON_BULLET_BLUE = new ThemeResource("img/icons/bullet_blue.png");

    public static final ThemeResource ICON_BULLET_BLACK = new ThemeResource("img/icons/bullet_black.png");

    /**
     * Filled once in the static block below and then wrapped, so callers can only read it.
     */
    public static final Map<String, ThemeResource> EDITOR_THEME_MODE;

    static {
        // HashMap gives no fixed iteration order, so anything listing these themes must sort them
        // itself if order matters.
        Map<String, ThemeResource> tmpThemes = new HashMap<>();
        // Each image file is named after its key, e.g. key cobalt maps to
        // img/aceeditor_themes/cobalt.png.
        tmpThemes.put("ambiance", new ThemeResource("img/aceeditor_themes/ambiance.png"));
        tmpThemes.put("chrome", new ThemeResource("img/aceeditor_themes/chrome.png"));
        tmpThemes.put("clouds", new ThemeResource("img/aceeditor_themes/clouds.png"));
        tmpThemes.put("clouds_midnight", new ThemeResource("img/aceeditor_themes/clouds_midnight.png"));
        tmpThemes.put("cobalt", new ThemeResource("img/aceeditor_themes/cobalt.png"));
        tmpThemes.put("crimson_editor", new ThemeResource("img/aceeditor_themes/crimson_editor.png"));
        tmpThemes.put("dawn", new ThemeResource("img/aceeditor_themes/dawn.png"));
        tmpThemes.put("dreamweaver", new ThemeResource("img/aceeditor_themes/dreamweaver.png"));
        tmpThemes.put("eclipse", new ThemeResource("img/aceeditor_themes/eclipse.png"));
        tmpThemes.put("github", new ThemeResource("img/aceeditor_themes/github.png"));
        tmpThemes.put("idle_fingers", new ThemeResource("img/aceeditor_themes/idle_fingers.png"));
        tmpThemes.put("katzenmilch", new ThemeResource("img/aceeditor_themes/katzenmilch.png"));
        tmpThemes.put("kuroir", new ThemeResource("img/aceeditor_themes/kuroir.png"));
        tmpThemes.put("merbivore", new ThemeResource("img/aceeditor_themes/merbivore.png"));
        tmpThemes.put("merbivore_soft", new ThemeResource("img/aceeditor_themes/merbivore_soft.png"));
        tmpThemes.put("mono_industrial", new ThemeResource("img/aceeditor_themes/mono_industrial.png"));
        tmpThemes.put("monokai", new ThemeResource("img/aceeditor_themes/monokai.png"));
        tmpThemes.put("pastel_on_dark", new ThemeResource("img/aceeditor_themes/pastel_on_dark.png"));
        tmpThemes.put("solarized_dark", new ThemeResource("img/aceeditor_themes/solarized_dark.png"));
        tmpThemes.put("solarized_light", new ThemeResource("img/aceeditor_themes/solarized_light.png"));
        tmpThemes.put("terminal", new ThemeResource("img/aceeditor_themes/terminal.png"));
        tmpThemes.put("textmate", new ThemeResource("img/aceeditor_themes/textmate.png"));
        tmpThemes.put("tomorrow", new ThemeResource("img/aceeditor_themes/tomorrow.png"));
        tmpThemes.put("tomorrow_night", new ThemeResource("img/aceeditor_themes/tomorrow_night.png"));
        tmpThemes.put("tomorrow_night_blue", new ThemeResource("img/aceeditor_themes/tomorrow_night_blue.png"));
        tmpThemes.put("tomorrow_night_bright", new ThemeResource("img/aceeditor_themes/tomorrow_night_bright.png"));
        tmpThemes.put("tomorrow_night_eighties", new ThemeResource("img/aceeditor_themes/tomorrow_night_eighties.png"));
        tmpThemes.put("twilight", new ThemeResource("img/aceeditor_themes/twilight.png"));
        tmpThemes.put("vibrant_ink", new ThemeResource("img/aceeditor_themes/vibrant_ink.png"));
        tmpThemes.put("xcode", new ThemeResource("img/aceeditor_themes/xcode.png"));

        // The unmodifiable view makes put or remove throw UnsupportedOperationException; since
        // tmpThemes is kept nowhere else, the map cannot change after class initialization.
        EDITOR_THEME_MODE = Collections.unmodifiableMap(tmpThemes);
    }

    private UITheme() {
        // Throwing here blocks instantiation even through reflection.
        throw new UnsupportedOperationException();
    }
}
