package pl.dormezo.hyperon.ui.component.dialog;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.CSS;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;

/**
 * Pop-up with details concerning grid cell of data displayed on dialog grid.
 */
public final class GridCellDetailsPopup {

    private static final String SPACE = " ";
    private static final String HARD_SPACE = "&nbsp;";

    private GridCellDetailsPopup() {
        throw new UnsupportedOperationException();
    }

    /**
     * The escaped value must have at least maxCharsInColumn characters, or substring throws.
     * Length counts escaped text, so "a&b" becomes "a&amp;b", which is 7 characters.
     */
    public static AbstractComponent createCellWithPopup(String stringValue, String popupTitle, int maxCharsInColumn) {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        // Escaping comes first because the label renders HTML. Spaces become &nbsp; so the preview
        // keeps its spacing and does not wrap.
        String value = dropPartialEntity(StringEscapeUtils.escapeHtml4(stringValue)
                .substring(0, maxCharsInColumn)).replaceAll(SPACE, HARD_SPACE);
        Label label = new Label(value);
        label.setSizeUndefined();
        label.setContentMode(ContentMode.HTML);
        horizontalLayout.addComponent(label);
        Button fullValuePopupButton = createFullValuePopupButton(stringValue, popupTitle);
        horizontalLayout.addComponent(fullValuePopupButton);
        // The button takes all remaining width, so the label keeps its natural size.
        horizontalLayout.setExpandRatio(fullValuePopupButton, 1);
        return horizontalLayout;
    }

    // Removes an HTML entity left incomplete at the end of the truncated escaped text.
    private static String dropPartialEntity(String escaped) {
        int amp = escaped.lastIndexOf('&');
        return amp >= 0 && escaped.indexOf(';', amp) < 0 ? escaped.substring(0, amp) : escaped;
    }

    private static Button createFullValuePopupButton(String stringValue, String levelName) {
        Button button = GridButtons.createSearchButton();
        button.addClickListener(event -> createFullValuePanel(stringValue, levelName));
        return button;
    }

    private static void createFullValuePanel(String stringValue, String levelName) {
        // Shows the full, untruncated value, escaped because the label is in HTML mode.
        Label fullValueLabel = new Label(StringEscapeUtils.escapeHtml4(stringValue));
        fullValueLabel.setStyleName(CSS.BOLD.getStyle());
        fullValueLabel.setContentMode(ContentMode.HTML);
        Panel infoBodyComponent = Panels.nestedPanel(fullValueLabel);
        infoBodyComponent.setSizeFull();

        new InfoDialogBox.InfoDialogBoxBuilder()
            .withCaption(levelName)
            .withBody(infoBodyComponent)
            .build().open();
    }

}
