// Stand-in for the Vaadin add-on CKEditor wrapper (org.vaadin.alump.ckeditor, not on Maven Central): a rich-text (HTML) field
// built on the core RichTextArea (which takes no editor settings); "view without editor" shows it read-only.
package org.vaadin.alump.ckeditor;

import com.vaadin.ui.RichTextArea;

public class CKEditorTextField extends RichTextArea {

    public CKEditorTextField(CKEditorConfig config, String value) {
        setWidth(100, Unit.PERCENTAGE);
        setValue(value == null ? "" : value);
    }

    public void setViewWithoutEditor(boolean view) {
        setReadOnly(view);
    }
}
