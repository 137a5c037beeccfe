/*
 * Shows one indented sub-checkbox under a parent checkbox and keeps it in step with that parent. A
 * listener on the parent enables or disables the sub-checkbox on every change. If a predicate has
 * been set, the listener first maps the parent's new value to a new sub value. Subclasses read the
 * sub value through isSubChecked to build their configuration items.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.function.Predicate;

abstract class CheckBoxedElementComponent extends AbstractConfigCustomComponent {
    private CheckBox subCheckBox;
    /**
     * Transient, so Java serialization skips it and it comes back null; the null check in the
     * listener then leaves the sub value untouched.
     */
    private transient Predicate<Boolean> getCheckedIfMainChanged;

    CheckBoxedElementComponent(String subCheckBoxCaption, boolean subChecked, CheckBox parentCheckbox) {
        this.subCheckBox = new CheckBox(subCheckBoxCaption, subChecked);
        this.subCheckBox.setStyleName("snapshot-export-element-sub-checkbox");

        // The listener reads the predicate field when the event fires, so a predicate set after
        // construction still takes effect. For example, a predicate returning its input makes
        // unchecking the parent also uncheck and disable the sub-checkbox.
        parentCheckbox.addValueChangeListener(event -> {
            if (getCheckedIfMainChanged != null) {
                subCheckBox.setValue(getCheckedIfMainChanged.test(event.getValue()));
            }
            subCheckBox.setEnabled(event.getValue());
        });

        // indents the sub checkbox relative to the parent checkbox
        Label leadingSpace = new Label("    ");
        leadingSpace.setContentMode(ContentMode.HTML);

        HorizontalLayout subCheckBoxLayout = new HorizontalLayout();
        subCheckBoxLayout.setMargin(false);
        subCheckBoxLayout.addComponents(leadingSpace, subCheckBox);
        setCompositionRoot(subCheckBoxLayout);
    }

    /**
     * May be called at any time; passing null stops parent changes from rewriting the sub value,
     * but they still toggle its enabled state.
     */
    void setSubValueProviderOnMainChange(Predicate<Boolean> subValueOnNewMainValue) {
        this.getCheckedIfMainChanged = subValueOnNewMainValue;
    }

    void setToolTip(String toolTip) {
        subCheckBox.setDescription(toolTip);
    }

    boolean isSubChecked() {
        return subCheckBox.getValue();
    }

}
