/*
 * Dialog for editing one expected value in a text area. A button toggles the text between a single
 * line and a spread-out form in which each column delimiter gets two trailing spaces and each
 * semicolon ends a line. The value, delimiter and two consumers arrive through a ReformatValueDto.
 * On accept the edited text is passed through reformatToOneLine and handed to the field consumer
 * and then the element consumer, before the superclass accept runs.
 */
package pl.dormezo.mpp.ui.test.designer;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.ui.Messages;

public class ReformatPopupComponent extends ConfirmDialogBox {

    private static final long serialVersionUID = -8062784948606265664L;

    private static final String EMPTY_SPACE = "  ";

    private String value;
    private VerticalLayout mainContainer;
    private TextArea editedValueTextArea;

    private final ColumnDelimiter columnDelimiter;
    private Consumer<String> fieldConsumer;
    private Consumer<String> elementConsumer;
    /**
     * Records which form the next Reformat click assumes. Starting true makes the first click
     * expand to multiple lines, and the flag flips on every click whatever the user typed in
     * between.
     */
    private boolean elementsInLine = true;

    /**
     * initComponents adds to mainContainer, which only initBodyComponent assigns, so this relies
     * on the superclass constructor having built the body first.
     */
    ReformatPopupComponent(final TestCaseDesignerView.ReformatValueDto reformatDto) {
        setCaption(Messages.message("parametrization.parameters.entries.valuePopup.title"));

        value = reformatDto.getExpectedValue();
        columnDelimiter = reformatDto.getColumnDelimiter();
        fieldConsumer = reformatDto.getFieldConsumer();
        elementConsumer = reformatDto.getElementConsumer();

        initComponents();
    }

    @Override
    protected Component initBodyComponent() {
        mainContainer = Layouts.verticalLayoutWithoutSpacing();
        return mainContainer;
    }

    @Override
    public void accept() {
        // The text is collapsed whatever the toggle state, so the consumers receive the output of
        // reformatToOneLine even if the user accepts while the text is expanded.
        String resultValue = reformatToOneLine(editedValueTextArea.getValue());

        fieldConsumer.accept(resultValue);
        elementConsumer.accept(resultValue);

        super.accept();
    }

    private void initComponents() {
        mainContainer.addComponent(buildHeadlineLayout());

        editedValueTextArea = createEditValueTextArea();
        mainContainer.addComponent(editedValueTextArea);
    }

    private HorizontalLayout buildHeadlineLayout() {
        HorizontalLayout headlineLayout = Layouts.fullSizeHorizontalLayout();
        headlineLayout.addStyleName("reformat-headline");
        headlineLayout.addComponent(new Label(Messages.message("parametrization.parameters.entries.valuePopup.newValue")));

        Button reformatButton = Buttons.styledButton(Messages.message("test.designer.reformat.window.label"));
        reformatButton.addClickListener(listenerEvent -> reformatClicked());
        headlineLayout.addComponent(reformatButton);

        return headlineLayout;
    }

    private TextArea createEditValueTextArea() {
        TextArea textArea = new TextArea();
        textArea.setHeight(240, Unit.PIXELS);
        textArea.setWidth(100, Unit.PERCENTAGE);

        // Null, empty or whitespace-only values leave the area empty instead of being set.
        if (StringUtils.isNotBlank(value)) {
            textArea.setValue(value);
        }
        return textArea;
    }

    private void reformatClicked() {
        editedValueTextArea.setValue(reformatText(editedValueTextArea.getValue()));
    }

    private String reformatText(String in) {
        if (!elementsInLine) {
            in = reformatToOneLine(in);
        } else {
            in = reformatToMultipleLines(in);
        }

        elementsInLine = !elementsInLine;
        return in;
    }

    /**
     * The delimiter's regex pattern is used as the match, and with two spaces appended it is also
     * the replacement, so replaceAll's replacement rules for backslash and dollar apply to it.
     * Example with a pattern matching a comma: "a,b;c" becomes "a,  b;\nc".
     */
    private String reformatToMultipleLines(String in) {
        in = in.replaceAll(getColumnDelimiter(), getColumnDelimiterWithSpace());
        in = in.replaceAll(";", ";\n");
        return in;
    }

    /**
     * Reverses reformatToMultipleLines: with the same comma pattern, "a,  b;\nc" becomes "a,b;c"
     * again.
     */
    private String reformatToOneLine(String in) {
        in = in.replaceAll(getColumnDelimiterWithSpace(), getColumnDelimiter());
        in = in.replaceAll(";\n", ";");
        return in;
    }

    private String getColumnDelimiterWithSpace() {
        return getColumnDelimiter() + EMPTY_SPACE;
    }

    private String getColumnDelimiter() {
        return columnDelimiter.getRegexPattern();
    }
}
