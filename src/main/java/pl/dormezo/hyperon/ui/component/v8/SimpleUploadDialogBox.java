/*
 * Small upload dialog: the body stacks any components from getExtraComponents above a Vaadin
 * Upload, and the footer holds one centered import button that calls submitUpload on that Upload.
 * It overrides footer building, so getButtons is not used here. The body is built before the
 * footer during base construction, so upload is set by the time the button can be clicked.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.Uploads;
import pl.dormezo.mpp.ui.Messages;

public class SimpleUploadDialogBox extends AbstractDialogBox {
    private static final long serialVersionUID = 2863086156834742550L;

    protected Upload upload;
    protected Button uploadButton;

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("context.model.import.title"));
        setWidth("500px");
        setHeight("150px");
    }

    @Override
    protected Component initBodyComponent() {
        final VerticalLayout mainContainer = Layouts.verticalLayoutWithoutMargin();
        getExtraComponents().forEach(mainContainer::addComponent);

        upload = Uploads.createBasicUpload();
        mainContainer.addComponent(upload);

        return mainContainer;
    }

    /**
     * Called during base construction, before any subclass constructor body runs; the default is a
     * new empty list.
     */
    protected List<Component> getExtraComponents() {
        return new ArrayList<>();
    }

    @Override
    protected Component initButtonsComponent() {
        createEmptyButtonsContainer();
        uploadButton = createUploadButton();
        buttonsContainer.addComponent(uploadButton);
        buttonsContainer.setComponentAlignment(uploadButton, Alignment.MIDDLE_CENTER);

        return buttonsContainer;
    }

    private Button createUploadButton() {
        Button newUploadButton = Buttons.styledButton(Messages.message("common.import.imperative"));
        newUploadButton.setWidthUndefined();
        // Reads the upload field at click time and starts sending the file chosen in the Upload.
        newUploadButton.addClickListener(clickEvent -> upload.submitUpload());
        return newUploadButton;
    }
}
