/*
 * Shows a dialog that asks for the code a trackable element should be cloned under, and checks
 * that code before handing it to a subclass. The constructor builds the layout: a text field
 * filled with the element's current code and an error label beneath it. When the user accepts, a
 * blank code leaves the dialog open with a message. A code the service reports as existing closes
 * the dialog and passes to askForConfirmation with the existing region version. Any other code
 * goes straight to processClone.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;

public abstract class AbstractCloneWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = 3583458725201276474L;
    /**
     * Used here only to look up whether the typed code exists; subclasses also use it to save the
     * clone.
     */
    protected final transient ParFunCloneService service;
    protected final transient Trackable element;

    /**
     * Filled with the element's own code, so an unchanged value is looked up as an existing code.
     */
    protected TextField newCode;
    protected Label message;

    public AbstractCloneWindow(ParFunCloneService service, Trackable element) {
        this.service = service;
        this.element = element;
        initLayout();
    }

    protected abstract void askForConfirmation(String newCodeValue, RegionVersionDto regionVersion);

    protected abstract void processClone();

    @Override
    public void accept() {
        // Each outcome ends in a return, so at most one of the blank message, the confirmation
        // path or processClone happens per click.
        final String newCodeValue = newCode.getValue();
        if (isNotValid(newCodeValue)) {
            return;
        }
        ExistenceStatus status = service.getStatus(newCode.getValue());
        if (status.isExist()) {
            // The dialog closes before the subclass asks its question, so that question must
            // itself start the clone if the user agrees.
            close();
            askForConfirmation(newCodeValue, status.getRegionVersion());
            return;
        }

        processClone();
    }

    /**
     * Returns true for null, empty or whitespace-only input and writes the message into the label;
     * because accept then returns, the dialog stays open for a corrected code.
     */
    private boolean isNotValid(String newCodeValue) {
        if (StringUtils.isBlank(newCodeValue)) {
            message.setValue(Messages.message("par-fun-clone.empty-code"));
            return true;
        }
        return false;
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(455, Sizeable.Unit.PIXELS);
        setHeight(260, Sizeable.Unit.PIXELS);
        setCaption(getWindowTitle());
    }

    protected abstract String getWindowTitle();

    /**
     * Called from the constructor, so getCodeCaption runs before any subclass constructor body and
     * must not depend on subclass fields.
     */
    private void initLayout() {
        buttonAccept.setCaption(Messages.message("par-fun-clone.button"));
        newCode = new TextField(getCodeCaption());
        newCode.setWidth(100, Unit.PERCENTAGE);
        newCode.setValue(element.getCode());
        getLayout().addComponent(newCode);

        message = new Label();
        message.addStyleName("errorFont");

        getLayout().addComponent(message);
    }

    protected abstract String getCodeCaption();


}
