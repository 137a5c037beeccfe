package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public final class Layouts {

    private Layouts() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates {@link com.vaadin.ui.CssLayout} with defined by us style.
     *
     * @param style - name of style related with the element
     * @return {@link com.vaadin.ui.CssLayout}
     */
    public static CssLayout cssLayoutWithStyle(final String style) {
        final CssLayout layout = new CssLayout();
        // setStyleName replaces any style, so the layout has exactly the given one.
        layout.setStyleName(style);
        return layout;
    }

    /**
     * Puts a caption label above the given component inside a CssLayout styled
     * "field-with-caption-above".
     */
    public static CssLayout createInlineElement(final String captionText, final AbstractComponent belowComponent) {
        final CssLayout fieldWithCaptionAbove = new CssLayout();
        fieldWithCaptionAbove.setStyleName("field-with-caption-above");

        final Label caption = new Label(captionText);
        // Undefined width keeps the caption as wide as its text instead of stretching it.
        caption.setWidthUndefined();
        // The caption must be added before the component so that it comes first in the layout.
        fieldWithCaptionAbove.addComponent(caption);
        fieldWithCaptionAbove.addComponent(belowComponent);

        return fieldWithCaptionAbove;
    }

    /**
     * @return {@link VerticalLayout} with defined by us style.
     */
    public static VerticalLayout verticalLayoutWithoutSpacing() {
        // Starts from the margin-less layout, then turns spacing off, so the result has neither.
        // Popup contents in Buttons use this.
        final VerticalLayout layout = Layouts.verticalLayoutWithoutMargin();
        layout.setSpacing(false);
        return layout;
    }

    /**
     * @return {@link VerticalLayout} with defined by us style.
     */
    public static VerticalLayout verticalLayoutWithoutMargin() {
        final VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        return layout;
    }

    /**
     * @return {@link HorizontalLayout} with defined by us style.
     */
    public static HorizontalLayout horizontalLayoutWithoutSpacing() {
        // Only spacing is turned off. The margin keeps its default.
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(false);
        return layout;
    }

    /**
     * @return {@link HorizontalLayout} with defined by us style.
     */
    public static HorizontalLayout horizontalLayoutWithoutMargin() {
        // Only the margin is turned off. Spacing keeps its default.
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setMargin(false);
        return layout;
    }

    /**
     * @return {@link HorizontalLayout} with defined by us style.
     */
    public static HorizontalLayout fullSizeHorizontalLayout() {
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setSizeFull();
        return layout;
    }

    /**
     * @return {@link VerticalLayout} with defined by us style.
     */
    public static VerticalLayout fullSizeVerticalLayout() {
        final VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        return layout;
    }


}
