/*
 * Opened only through the static processDashboardNewElement, the dialog copies the filter's name
 * and description from the given OrganizerParameter into its fields. Accept writes both values
 * back onto that same filter, asks the parameter to save and closes; cancel just closes.
 */
package pl.dormezo.mpp.util.ui.popup;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.PopupButtons;
import pl.dormezo.hyperon.ui.component.v8.AbstractDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;

/**
 * Asks for the name and description of a filter and pins it on the dashboard.
 */
public class ToDashboardWindow extends AbstractDialogBox {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized with the dialog.
     */
    private transient OrganizerParameter parameter;
    /**
     * Assigned only in initBodyComponent, which the constructor below relies on having run
     * already; giving these fields an initializer would reset them after the superclass
     * constructor.
     */
    private TextField nameField;
    private TextArea descriptionField;

    public static void processDashboardNewElement(OrganizerParameter parameter) {
        new ToDashboardWindow(parameter).open();
    }

    private ToDashboardWindow(OrganizerParameter parameter) {
        this.parameter = parameter;
        setCaption(Messages.message("organizer.addToDashboard"));
        // defaultString turns a null name or description into an empty string before it reaches
        // the field.
        nameField.setValue(StringUtils.defaultString(parameter.getFilter().getName()));
        descriptionField.setValue(StringUtils.defaultString(parameter.getFilter().getDescription()));
        setWidth(500, Sizeable.Unit.PIXELS);
        setHeight(330, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        nameField = new TextField(Messages.message("common.column.name"));
        nameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        descriptionField = new TextArea(Messages.message("common.column.description"));
        descriptionField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        return new FormLayout(nameField, descriptionField);
    }

    @Override
    protected List<Button> getButtons() {
        return Arrays.asList(PopupButtons.createAcceptButton(event -> save()),
                PopupButtons.createCancelButton(event -> close()));
    }

    private void save() {
        // A blank name, including one of only spaces, shows a warning and leaves the dialog open
        // with the filter untouched.
        if (StringUtils.isBlank(nameField.getValue())) {
            Notification.show(Messages.message("common.notNull", nameField.getCaption()), Notification.Type.WARNING_MESSAGE);
            return;
        }
        // Only the name is trimmed; the description is stored as typed.
        parameter.getFilter().setName(nameField.getValue().trim());
        parameter.getFilter().setDescription(descriptionField.getValue());
        parameter.save();
        Notification.show(Messages.message("common.save.success"), Notification.Type.TRAY_NOTIFICATION);
        close();
    }
}
