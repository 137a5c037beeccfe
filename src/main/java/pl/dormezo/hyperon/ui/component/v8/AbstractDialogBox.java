/*
 * Base for modal Vaadin windows made of three stacked parts: an optional header, a body that
 * always takes the leftover height, and an optional footer of buttons. The constructor first
 * applies window settings through configureDialogBox and then builds the parts through
 * initComponents, so subclasses shape a dialog by overriding these hooks and getButtons. open
 * attaches the finished window to the current UI. Because the hooks run inside this constructor,
 * they execute before any subclass constructor body, and a subclass field with an explicit
 * initializer would be reset after a hook assigns it.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.ui.Messages;

public abstract class AbstractDialogBox extends Window {

    private static final long serialVersionUID = -8839635902604822239L;
    private static final String COMMON_CANCEL = "common.cancel";
    private VerticalLayout mainContainer;
    protected HorizontalLayout buttonsContainer;

    public AbstractDialogBox() {
        configureDialogBox();
        initComponents();
    }

    /**
     * Defaults are 500 by 420 pixels, not resizable, and closable by the window button or the
     * Escape key; the overrides shown call super and then replace the size.
     */
    protected void configureDialogBox() {
        setCaption("...");
        setModal(true);
        setResizable(false);
        setWidth(500.0f, Sizeable.Unit.PIXELS);
        setHeight(420.0f, Sizeable.Unit.PIXELS);
        setClosable(true);
        addCloseShortcut(KeyCode.ESCAPE);
    }

    /**
     * A body is always added, even when a subclass supplies none, so the expand ratio of 1 always
     * has a target and pushes the footer to the bottom.
     */
    private void initComponents() {
        mainContainer = new VerticalLayout();
        mainContainer.setSizeFull();

        Component headerComponent = initHeaderComponent();
        if (headerComponent != null) {
            mainContainer.addComponent(headerComponent);
        }

        Component bodyComponent = initBodyComponent();
        if (bodyComponent == null) {
            bodyComponent = initSimpleBodyComponent();
        }
        mainContainer.addComponent(bodyComponent);
        mainContainer.setExpandRatio(bodyComponent, 1.0f);

        Component buttonsComponent = initButtonsComponent();
        if (buttonsComponent != null) {
            mainContainer.addComponent(buttonsComponent);
        }

        setContent(mainContainer);
    }

    /**
     * Init component to be located in the upper part
     */
    protected Component initHeaderComponent() {
        return null;
    }

    /**
     * Init component to be located between headerComponent and buttonsComponent.
     * In the case when null is returned, then initSimpleBodyComponent()
     * method is called.
     */
    protected Component initBodyComponent() {
        return null;
    }

    private Component initSimpleBodyComponent() {
        return new VerticalLayout();
    }

    /**
     * Init component to be located in the lower part
     */
    protected Component initButtonsComponent() {
        createEmptyButtonsContainer();

        // Two passes put every button whose caption equals the common.cancel message first and
        // left-aligned, then all others right-aligned, keeping getButtons order within each group;
        // for example [accept, cancel] ends up with cancel on the left and accept on the right.
        List<Button> buttons = getButtons();
        for (Button b : buttons) {
            if (Messages.message(COMMON_CANCEL).equals(b.getCaption())) {
                buttonsContainer.addComponent(b);
                buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_LEFT);
            }
        }
        for (Button b : buttons) {
            if (!Messages.message(COMMON_CANCEL).equals(b.getCaption())) {
                buttonsContainer.addComponent(b);
                buttonsContainer.setComponentAlignment(b, Alignment.MIDDLE_RIGHT);
            }
        }

        return buttonsContainer;
    }

    protected void createEmptyButtonsContainer() {
        buttonsContainer = new HorizontalLayout();
        buttonsContainer.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        buttonsContainer.addStyleName("footer");
    }

    protected List<Button> getButtons() {
        return Collections.emptyList();
    }

    protected void addButton(Button extraButton) {
        // Only works once initButtonsComponent or createEmptyButtonsContainer has created the
        // footer; before that the button is silently dropped.
        if (buttonsContainer != null) {
            buttonsContainer.addComponent(extraButton);
            buttonsContainer.setComponentAlignment(extraButton, Alignment.MIDDLE_RIGHT);
        }
    }

    /**
     * Needs a current Vaadin UI, so it must run where UI.getCurrent is set, such as during request
     * handling.
     */
    public void open() {
        openDialog(this);
    }

    private static void openDialog(AbstractDialogBox dialog) {
        UI.getCurrent().addWindow(dialog);
    }

}
