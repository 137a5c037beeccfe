package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.ui.TextField;

/**
 * Text field whose value comes back without leading and trailing white space.
 */
public class TrimTextField extends TextField {

    private static final long serialVersionUID = 1L;

    public TrimTextField() {
        super();
    }

    public TrimTextField(String caption) {
        super(caption);
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        return value == null ? null : value.trim();
    }
}
