/*
 * Lets the user edit the description of one region version in a confirm dialog. The constructor
 * keeps a copy of the current description, binds a text field to the DTO and fills the field from
 * it. accept writes the field back into the same DTO. Only when the text differs from the saved
 * copy does it call the service and report true to the result handler; the dialog then closes.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.data.Binder;
import com.vaadin.data.ValidationException;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;

class RegionVersionDescriptionDialog extends ConfirmDialogBox {

    private static final Logger log = LoggerFactory.getLogger(RegionVersionDescriptionDialog.class);
    private static final long serialVersionUID = 5369669619408271391L;
    private VerticalLayout layout;
    private transient RegionService service;
    private Binder<RegionVersionDto> binder;
    private String previousDescription;
    private RegionVersionDto dto;

    RegionVersionDescriptionDialog(RegionService service, MessageBoxResultHandler handler, RegionVersionDto dto) {
        this.service = service;
        this.handler = handler;
        // The binder writes into this same DTO instance, so the original text has to be copied now
        // for accept to detect a change.
        this.previousDescription = dto.getDescription();
        this.dto = dto;
        binder = new Binder<>();
        initLayout();
    }

    @Override
    public void accept() {
        try {
            // If validation fails, writeBean throws before anything is saved or closed, so the
            // dialog stays open with the user's input.
            binder.writeBean(dto);
            // StringUtils.equals treats two nulls as equal, so clearing an already empty
            // description counts as no change and just closes.
            if (!StringUtils.equals(previousDescription, dto.getDescription())) {
                service.updateVersionDescription(dto);
                handler.handleResult(true);
            }
            close();
        } catch (ValidationException e) {
            log.error("Version description validation error", e);
        }
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(450, Unit.PIXELS);
        setHeight(180, Unit.PIXELS);
        setCaption(Messages.message("region.version.descriptionDialog.title"));
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        return layout;
    }

    private void initLayout() {
        TextField textField = new TextField();
        textField.setSizeFull();
        textField.setCaption(Messages.message(RegionViewUtils.MESSAGE_REGION_DESC));

        binder.forField(textField)
                .bind(
                        regionVersion -> regionVersion.getDescription(),
                        (regionVersion, description) -> regionVersion.setDescription(description)
                );

        binder.readBean(dto);
        // layout is created in initBodyComponent, so that method must already have run when the
        // constructor calls initLayout.
        layout.addComponent(textField);
    }

}
