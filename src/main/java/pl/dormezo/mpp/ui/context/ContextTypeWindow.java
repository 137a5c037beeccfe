/*
 * Dialog for creating or editing a context type. It holds fields for name, table name, description
 * and a context-model checkbox, bound to the DTO through a Binder. The constructor binds the
 * fields and loads the DTO's values into them. Accept validates the fields, writes them back, asks
 * the presenter to save and closes the dialog. The checkbox is read-only when the presenter does
 * not allow the flag to change for this type.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.data.Binder;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.ui.Messages;

public class ContextTypeWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = 1047796896082103051L;
    private transient ContextTypesDefinitionPresenter presenter;

    private TextField nameField;
    private CheckBox contextModelField;
    private TextField gmoTableNameField;
    private TextArea descriptionField;

    private ContextTypeDto typeData;
    private Label contextModelLabel;
    private Binder<ContextTypeDto> binder;

    /**
     * setEditData binds fields created in initBodyComponent, so the body must already exist when
     * this constructor body runs.
     */
    ContextTypeWindow(ContextTypesDefinitionPresenter presenter, ContextTypeDto typeData) {
        this.presenter = presenter;
        setEditData(typeData);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        // A fixed size that fits the four label/field rows.
        setWidth("450px");
        setHeight("330px");
    }

    @Override
    protected Component initBodyComponent() {
        GridLayout container = createGridContainer();

        container.addComponent(new Label(Messages.message("context.model.label.type.name")), 0, 0);
        nameField = createTextField();
        container.addComponent(nameField, 1, 0);

        container.addComponent(new Label(Messages.message("context.model.column.gmoTableName")), 0, 1);
        gmoTableNameField = createTextField();
        container.addComponent(gmoTableNameField, 1, 1);

        container.addComponent(new Label(Messages.message("context.model.label.type.description")), 0, 2);
        descriptionField = createTextArea();
        container.addComponent(descriptionField, 1, 2);

        contextModelLabel = new Label(Messages.message("context.model.label.type.contextModel"));
        container.addComponent(contextModelLabel, 0, 3);
        contextModelField = new CheckBox();
        container.addComponent(contextModelField, 1, 3);

        return container;
    }

    private GridLayout createGridContainer() {
        // Two columns by four rows: labels in column 0 at a quarter of the width, fields in column
        // 1 at three quarters.
        GridLayout container = new GridLayout(2, 4);
        container.setColumnExpandRatio(1, 0.75f);
        container.setColumnExpandRatio(0, 0.25f);
        container.setSizeFull();
        container.setSpacing(true);
        return container;
    }

    private TextField createTextField() {
        TextField textField = new TextField();
        textField.setWidth("100%");
        return textField;
    }

    private TextArea createTextArea() {
        TextArea textArea = new TextArea();
        textArea.setWidth("100%");
        return textArea;
    }

    /**
     * readBean only copies values into the fields, so edits do not reach typeData until accept
     * writes them. Only the name has a validator, which rejects empty or whitespace-only text. The
     * caption shows the "new" message for a new type and the type's name otherwise.
     */
    private void setEditData(ContextTypeDto typeData) {
        binder = new Binder<>(ContextTypeDto.class);
        this.typeData = typeData;

        binder.forField(nameField)
                .withValidator(value -> StringUtils.isNotBlank(value), Messages.message("common.validation.emptyField"))
                .bind(bean -> (bean.getName()),
                     (bean, value) -> bean.setName(value));

        binder.forField(gmoTableNameField)
                .bind(bean -> bean.getGmoTableName(),
                        (bean, value) -> bean.setGmoTableName(value));

        binder.forField(descriptionField)
                .bind(bean -> bean.getDescription(),
                      (bean, value) -> bean.setDescription(value));

        binder.forField(contextModelField)
                .bind(bean -> bean.isContextModel(),
                        (bean, value) -> bean.setContextModel(value));
        binder.readBean(typeData);

        setCaption(Messages.message("context.model.title.type", typeData.isNew() ? Messages.message("common.new") : typeData.getName()));
        setupContextModelCheckBoxEditable();
    }

    /**
     * When the presenter refuses the change, the checkbox becomes read-only and both it and its
     * label get a description saying only one context model is allowed.
     */
    private void setupContextModelCheckBoxEditable() {
        boolean editingAllowed = presenter.isContextModelPropertyModifiableFor(typeData);
        contextModelField.setReadOnly(!editingAllowed);
        if (!editingAllowed) {
            contextModelField.setDescription(Messages.message("context.model.validation.one.context.model.allowed"));
            contextModelLabel.setDescription(Messages.message("context.model.validation.one.context.model.allowed"));
        }
    }

    @Override
    public void accept() {
        // An invalid form leaves the dialog open with the validation errors shown.
        // writeBeanIfValid validates again and writes every bound value into typeData before the
        // presenter saves it.
        if (binder.validate().isOk()) {
            binder.writeBeanIfValid(typeData);
            presenter.saveType(typeData);
            close();
        }
    }

}
