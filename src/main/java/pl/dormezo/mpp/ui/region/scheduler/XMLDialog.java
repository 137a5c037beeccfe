/*
 * Opens a resizable 800 by 600 pixel info dialog whose full-size text area shows the given XML.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.ui.TextArea;

import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Shows a generated XML document read-only, so it can be reviewed or copied.
 */
public class XMLDialog extends InfoDialogBox {

    private static final long serialVersionUID = 1L;

    public XMLDialog(String xml) {
        // No result handler is passed. The cast gives the null argument the handler type.
        super((InfoBoxResultHandler) null);
        setCaption(Messages.message("superpack.exp.xml.caption"));
        setWidth(800, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
        setResizable(true);
        TextArea area = new TextArea();
        area.setSizeFull();
        area.setValue(xml);
        // Made read-only after the value is set, so the text can be selected and copied but not
        // edited.
        area.setReadOnly(true);
        getLayout().addComponent(area);
    }
}
