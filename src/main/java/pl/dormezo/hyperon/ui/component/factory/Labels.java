package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.ShortcutTextProvider;
import pl.dormezo.hyperon.ui.component.icon.Icon;

public final class Labels {

    private Labels() {
        throw new UnsupportedOperationException();
    }

    public static Label hiddenLabel(final String value) {
        final Label label = new Label(value);
        label.addStyleName("hide-label");
        // A null width means undefined, so the label shrinks to its text.
        label.setWidth(null);
        return label;
    }

    /**
     * @return {@link Label} with text and {@link com.vaadin.ui.Component#setSizeUndefined()}
     */
    public static Label undefinedSizeLabelWithText(final String text) {
        final Label label = new Label(text);
        // Undefined in both directions. smallText and subTitle build on this.
        label.setSizeUndefined();
        return label;
    }

    /**
     * Creates HTML label with full shortcut text.
     */
    public static Label shortcutLabel(final String text) {
        final Label label = new Label(ShortcutTextProvider.getFullShortcut(text));
        // HTML mode makes the ShortcutTextProvider output render as markup instead of literal
        // text.
        label.setContentMode(ContentMode.HTML);

        return label;
    }

    /**
     * Creates {@link Label} with given {@link Icon}.
     *
     * @param icon icon
     * @return {@link Label} with {@link Icon}
     */
    public static Label labelWithIcon(final Icon icon) {
        return labelWithIcon(new Label(ButtonStylesProvider.getIconStyle(icon)));
    }

    public static Label labelWithIcon(final Icon icon, final String text) {
        return labelWithIcon(new Label(ButtonStylesProvider.getIconStyle(icon, text)));
    }

    /**
     * Shared final step for both public overloads. HTML mode is required for the icon markup, and
     * setStyleName replaces any earlier style.
     */
    private static Label labelWithIcon(final Label label) {
        label.setContentMode(ContentMode.HTML);
        label.setStyleName("icon-with-text");

        return label;
    }

    /**
     * Create {@link Label} with small size font.
     *
     * @param text text to set on its label
     * @return label
     */
    public static Label smallText(final String text) {
        final Label label = undefinedSizeLabelWithText(text);
        label.addStyleName("label-small-name");
        return label;
    }

    /**
     * Create {@link Label} with style meant for subtitles.
     *
     * @param text text to set on its label
     * @return label with text, its size undefined and subtitle style name
     */
    public static Label subTitle(final String text) {
        final Label label = undefinedSizeLabelWithText(text);
        label.addStyleName("section-bar-subtitle");
        return label;
    }

    public static Label sectionHeader(final String text) {
        final Label label = new Label(text);
        label.addStyleName("section-header-label");
        return label;
    }

    public static Label boldSectionLabel(final String text) {
        final Label label = new Label(text);
        // setStyleName leaves the bold style as the only one.
        label.setStyleName(CSS.BOLD.getStyle());
        return label;
    }

}
