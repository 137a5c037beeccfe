package pl.dormezo.hyperon.ui.component.factory;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.TextField;

import pl.dormezo.hyperon.ui.component.v8.TrimTextField;

/**
 * Factory for creating application text fields.
 */
public final class TextFields {

    /**
     * Static factory only; instantiation is rejected.
     */
    private TextFields() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a full-width field.
     *
     * @param label the label of field.
     * @return a configured textField.
     */
    public static TextField createFullWidthTextField(String label) {
        // A TrimTextField rather than a plain TextField, and only its width is set; the height
        // stays at the default.
        TextField labelTextField = new TrimTextField();
        labelTextField.setCaption(label);
        labelTextField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        return labelTextField;
    }

    /**
     * Creates a full-size text field.
     *
     * @return a configured textField.
     */
    public static TextField createFullSizeTextField() {
        // A plain TextField that fills both the width and the height of its container.
        TextField textField = new TextField();
        textField.setSizeFull();
        return textField;
    }
}
