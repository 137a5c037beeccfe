package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

import java.util.Objects;

public final class LabelsIcon {

    /**
     * The color becomes a second CSS class on the span.
     */
    private static final String ICON_STYLE = "<span class='mpp-icon-bullet %s'></span>";

    private LabelsIcon() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return {@link Label} with defined by us style.
     */
    public static Label buildGreenDot() {
        return buildMark("green");
    }

    /**
     * @return {@link Label} with defined by us style.
     */
    public static Label buildYellowDot() {
        return buildMark("yellow");
    }

    /**
     * @return {@link Label} with defined by us style.
     */
    public static Label buildRedDot() {
        return buildMark("red");
    }

    /**
     * @return {@link Label} with defined by us style.
     */
    public static Label buildWhiteDot() {
        return buildMark("white");
    }

    /**
     * @return {@link Label} with defined by us style.
     */
    public static Label buildBlueDot() {
        return buildMark("blue");
    }

    /**
     * @return {@link Label} with defined by us style.
     */
    public static Label buildBlackDot() {
        return buildMark("black");
    }

    /**
     * Build label which represents dot with style.
     *
     * @param color is color of label eg.:['green']
     * @return label representing colored dot
     */
    public static Label buildMark(final String color) {
        // Rejects null up front. Otherwise String.format would insert the text "null" as a class.
        Objects.requireNonNull(color);
        // For example, buildMark("green") gives <span class='mpp-icon-bullet green'></span>.
        final Label label = new Label(String.format(ICON_STYLE, color));
        // Without HTML mode the span would show as literal text.
        label.setContentMode(ContentMode.HTML);

        return label;
    }
}
