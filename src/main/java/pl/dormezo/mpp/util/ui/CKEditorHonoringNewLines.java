package pl.dormezo.mpp.util.ui;

import org.vaadin.alump.ckeditor.CKEditorConfig;
import org.vaadin.alump.ckeditor.CKEditorTextField;

/**
 * Editor field that turns new lines into line breaks.<br/>
 *
 * When a value without any &lt;br /&gt; tag is passed to {@link #setValue(String)}, its \n chars
 * are replaced with &lt;br /&gt; before being handed to the editor.
 */
public class CKEditorHonoringNewLines extends CKEditorTextField {

    private static final long serialVersionUID = 8320979261377117978L;

    public CKEditorHonoringNewLines(CKEditorConfig config, String initialValue) {
        super(config, initialValue);
    }

    @Override
    public void setValue(String newValue) {
        // Only the exact "<br />" form is checked. "a\nb" becomes "a<br />b", while a value
        // already holding "<br />" keeps its raw newlines. Null passes through unchanged.
        if (newValue != null && !newValue.contains("<br />")) {
            newValue = newValue.replace("\n", "<br />");
        }

        super.setValue(newValue);
    }

}
