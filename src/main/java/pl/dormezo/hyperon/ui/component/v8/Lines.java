/*
 * Utility with no instances that builds an empty CssLayout styled line-SEPARATOR for use as a
 * horizontal divider.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.ui.CssLayout;

public class Lines {

    private Lines() {
        throw new UnsupportedOperationException();
    }

    public static CssLayout buildHorizontalLine() {
        CssLayout lineSeparator = new CssLayout();
        lineSeparator.setStyleName("line-SEPARATOR");
        return lineSeparator;
    }
}
