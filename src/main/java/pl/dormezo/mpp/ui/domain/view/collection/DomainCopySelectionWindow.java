/*
 * Dialog for copying a domain element. The user picks one source row in the grid and types a new
 * code and name, which are bound into `newElementParameters` together with the chosen row's path.
 * Accept stays disabled until a row is selected and every binder validator passes. Grid clicks and
 * edits to either field each re-run that check.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.data.Binder;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.util.Collection;
import java.util.List;

import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.mp.api.dto.domain.validator.ValidationUtilities;
import pl.dormezo.mpp.ui.Messages;

public class DomainCopySelectionWindow extends AbstractDomainSelectionWindow {

    private static final long serialVersionUID = -6571965664074825564L;
    /**
     * Null means no source row is selected.
     */
    private transient Integer selectedId;
    private Binder<DomainReferenceDto> binder;
    private transient DomainReferenceDto newElementParameters;
    private List<String> existingElements;

    DomainCopySelectionWindow(String title, Collection<DomainReferenceDto> elements,
            DomainReferenceDto newElementParameters, List<String> existingElements) {
        super(title, elements);
        this.newElementParameters = newElementParameters;
        // `existingElements` is assigned after the super constructor, but the code validator reads
        // it only when a value is validated, so it sees this list.
        this.existingElements = existingElements;
        // `binder` is created only in `initDialogBody`, so the superclass constructor must have
        // invoked it by now, or this call would fail.
        binder.setBean(this.newElementParameters);
    }

    @Override
    protected void initGridContent() {
        grid.getGridComponent().addItemClickListener(this::elementClicked);
        // Accept starts disabled because nothing is selected yet.
        buttonAccept.setEnabled(false);
    }

    private void elementClicked(Grid.ItemClick<DomainReferenceDto> event) {
        DomainReferenceDto dto = event.getItem();
        // Clicking the selected row again deselects it. For example, click id 5 to select it and
        // copy its path, click 5 again to clear both, then click 7 to select 7.
        if (selectedId != null && selectedId.equals(dto.getId())) {
            selectedId = null;
            newElementParameters.setPath(null);
        } else {
            selectedId = dto.getId();
            newElementParameters.setPath(dto.getPath());
        }
        setButtonEnable();
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(800, Sizeable.Unit.PIXELS);
    }

    @Override
    protected void initDialogBody(Collection<DomainReferenceDto> elements) {
        super.initDialogBody(elements);

        binder = new Binder<>();
        layout.addComponent(new Label(Messages.message("domain.view.collection.copyElement.section.title")));
        layout.addComponent(newCodeNameComponent());
        // The grid takes the remaining height below the title and the code/name row.
        layout.setExpandRatio(grid.getGridComponent(), 1);
    }

    private Component newCodeNameComponent() {
        HorizontalLayout codeLayout = new HorizontalLayout();
        Label label = new Label(Messages.message("domain.view.collection.code"));
        codeLayout.addComponent(label);
        codeLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        TextField newCodeTextField = createNewCodeTextField();
        codeLayout.addComponent(newCodeTextField);
        label = new Label(Messages.message("domain.view.collection.name"));
        codeLayout.addComponent(label);
        codeLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        TextField newNameTextField = createNewNameTextField();
        codeLayout.addComponent(newNameTextField);
        return codeLayout;
    }

    private TextField createNewNameTextField() {
        TextField newNameField = new TrimTextField();
        newNameField.setWidth(200F, Sizeable.Unit.PIXELS);
        // The name is required; `TrimTextField` is the input for the bound value.
        binder.forField(newNameField).asRequired(
                ValidationUtilities.getEmptyCodeMessage(pl.dormezo.mpp.utils.Messages.message("domainElement.name")))
                .bind(AbstractCommonDto::getName,
                        AbstractCommonDto::setName);

        newNameField.addValueChangeListener(event -> setButtonEnable());
        return newNameField;
    }

    private TextField createNewCodeTextField() {
        TextField newCodeField = new TrimTextField();
        newCodeField.setWidth(100F, Sizeable.Unit.PIXELS);
        // Validators apply in order: required, then not already among `existingElements`, then
        // allowed code characters; the first failure supplies the message.
        binder.forField(newCodeField).asRequired(
                ValidationUtilities.getEmptyCodeMessage(pl.dormezo.mpp.utils.Messages.message("domainElement.code")))
                .withValidator(
                        code -> !existingElements.contains(code),
                        Messages.message("domain.view.collection.copyElement.code.error"))
                .withValidator(code -> DomainElementValidator.isValidCode(code), pl.dormezo.mpp.utils.Messages.message("common.incorrectCodeCharacter"))
                .bind(AbstractCommonDto::getCode,
                        AbstractCommonDto::setCode);

        newCodeField.addValueChangeListener(event -> setButtonEnable());
        return newCodeField;
    }

    private void setButtonEnable() {
        buttonAccept.setEnabled(isNewElementButtonEnabled());
    }

    private boolean isNewElementButtonEnabled() {
        // Both a selected row and a fully valid binder are needed, so a valid code alone does not
        // enable Accept.
        return selectedId != null && binder.isValid();
    }

}
