/*
 * Yes-or-no confirmation dialog: static factories create it with a handler, set size and caption,
 * put a message Label or a caller's component into its inner layout and open it. The body is a
 * nested Panel wrapping a vertical layout, both created by initBodyComponent during base
 * construction, which is why the factories can use layout and panel right away. Accept sets result
 * to true, after optional Binder validation, and closes; cancel, the window button and Escape
 * close with result still false. Every close reaches windowClose, which passes result to the
 * handler.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.data.Binder;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;

public class ConfirmDialogBox extends AbstractDialogBox implements Window.CloseListener {

    private static final long serialVersionUID = 6270521640366538165L;
    protected Button buttonAccept;
    protected Button buttonCancel;
    /**
     * Receives the outcome when the window closes; transient, so it is not kept if the window is
     * serialized.
     */
    protected transient MessageBoxResultHandler handler;
    private List<Button> buttons;
    /**
     * Stays false until accept passes validation and is never reset, so it tells whether accept
     * succeeded.
     */
    private boolean result;
    private VerticalLayout layout;
    private Panel panel;
    /**
     * Optional binder checked on accept; null means accept always closes.
     */
    private Binder<?> required;

    /**
     * Keeps the 600 by 400 size set in configureDialogBox and shows the message as plain text.
     */
    public static void openConfirm(String caption, String message, MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.setCaption(caption);
        dialog.layout.addComponent(new Label(message));
        dialog.open();
    }

    public static void openConfirm(String caption, String message, int width, int height,
                                   MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.resize(width, height);
        dialog.setCaption(caption);
        dialog.layout.addComponent(new Label(message));
        dialog.open();
    }

    /**
     * Uses createSmallDialog for a 350 by 180 pixel window with a plain-text message.
     */
    public static void openConfirmSmallDialog(String caption, String message,
                                              MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = createSmallDialog(caption, handler);
        dialog.layout.addComponent(new Label(message));
        dialog.open();
    }

    /**
     * messageAsHtml chooses HTML or TEXT content mode for the message label.
     */
    public static void openConfirmSmallDialog(String caption, String message,
                                              boolean messageAsHtml, MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = createSmallDialog(caption, handler);
        dialog.layout.addComponent(new Label(message, messageAsHtml ? ContentMode.HTML : ContentMode.TEXT));
        dialog.open();
    }

    private static ConfirmDialogBox createSmallDialog(String caption, MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.resize(350, 180);
        dialog.setCaption(caption);
        return dialog;
    }

    /**
     * Same as the small variant but 450 by 160 pixels, built directly rather than through
     * createSmallDialog.
     */
    public static void openConfirmMediumDialog(String caption, String message,
                                               MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.resize(450, 160);
        dialog.setCaption(caption);
        dialog.layout.addComponent(new Label(message));
        dialog.open();
    }

    public static void openConfirmWithMessageAsHtml(String caption, String message,
                                                    MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.setCaption(caption);
        dialog.layout.addComponent(new Label(message, ContentMode.HTML));
        dialog.open();
    }

    public static void openConfirmSmallWithMessageAsHtml(String caption, String message,
                                                         MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = createSmallDialog(caption, handler);
        dialog.layout.addComponent(new Label(message, ContentMode.HTML));
        dialog.open();
    }

    /**
     * Sets the caption the same way as the other factories; only the message label uses HTML mode,
     * at the given pixel size.
     */
    public static void openConfirmWithCaptionAsHtml(String caption, String message,
                                                    int width, int height, MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.resize(width, height);
        dialog.setCaption(caption);
        dialog.layout.addComponent(new Label(message, ContentMode.HTML));
        dialog.open();
    }


    /**
     * With a binder, accepting an invalid form leaves the dialog open and calls no handler until
     * validation passes or the user cancels.
     */
    public static void openConfirm(String caption, Component body, Binder<?> binderForValidatedElement,
                                   MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.setCaption(caption);
        dialog.setRequired(binderForValidatedElement);
        dialog.layout.addComponent(body);
        dialog.open();
    }

    public static void openConfirm(String caption, Component body, int width, int height,
                                   Binder<?> binderForValidatedElement, MessageBoxResultHandler handler) {

        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.resize(width, height);
        dialog.setCaption(caption);
        dialog.setRequired(binderForValidatedElement);
        dialog.layout.addComponent(body);
        dialog.open();
    }

    /**
     * The only factory that makes the dialog resizable; it sets no validation binder.
     */
    public static void openConfirm(String caption, Component body, int width, int height,
                                   MessageBoxResultHandler handler) {

        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.resize(width, height);
        dialog.setResizable(true);
        dialog.setCaption(caption);
        dialog.layout.addComponent(body);
        dialog.open();
    }

    /**
     * Returns the dialog unopened so the caller can adjust it and then call open.
     */
    public static ConfirmDialogBox createConfirm(String caption, Component body,
                                                 MessageBoxResultHandler handler) {
        ConfirmDialogBox dialog = new ConfirmDialogBox(handler);
        dialog.setCaption(caption);
        dialog.layout.addComponent(body);
        return dialog;
    }

    /**
     * Sets no handler and registers no close listener; a subclass using it must call setHandler
     * for windowClose to run.
     */
    protected ConfirmDialogBox() {
        // do nothing
    }

    protected ConfirmDialogBox(MessageBoxResultHandler handler) {
        setHandler(handler);
    }

    protected void setHandler(MessageBoxResultHandler handler) {
        this.handler = handler;
        addCloseListener(this);
    }

    @Override
    protected List<Button> getButtons() {
        createDefaultButtons();
        return buttons;
    }

    /**
     * Creates accept and cancel only on the first call and reuses them afterwards; accept is
     * listed first, but the base footer moves cancel to the left when its caption matches
     * common.cancel.
     */
    protected void createDefaultButtons() {
        if (buttons == null) {

            buttons = new ArrayList<>();
            buttonAccept = createAcceptButton();
            buttonCancel = createCancelButton();

            buttons.add(buttonAccept);
            buttons.add(buttonCancel);

        }
    }

    /**
     * Hook that lets a subclass give the accept button a different click action while keeping the
     * PopupButtons look.
     */
    protected Button createAcceptButton(Button.ClickListener listener) {
        return PopupButtons.createAcceptButton(listener);
    }

    protected Button createAcceptButton() {
        return createAcceptButton(event -> accept());
    }

    protected Button createCancelButton() {
        return PopupButtons.createCancelButton(event -> cancel());
    }

    /**
     * Validation runs only when a binder is set; on failure nothing changes and the window stays
     * open.
     */
    public void accept() {
      if ((required == null) || (required.validate().isOk())) {
            result = true;
            close();
        }
    }

    public void cancel() {
        close();
    }

    /**
     * Replaces the base 500 by 420 with 600 by 400; this runs before the body is built.
     */
    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth("600px");
        setHeight("400px");
    }

    @Override
    protected Component initBodyComponent() {
        panel = Panels.nestedPanel();
        panel.setSizeFull();
        layout = Layouts.verticalLayoutWithoutSpacing();
        layout.setSizeFull();
        panel.setContent(layout);
        return panel;
    }

    /**
     * Uses panel, so it may only be called after construction; after changing the window size it
     * makes the inner layout fill the panel again.
     */
    public void resize(int width, int height) {
        setWidth(width, Sizeable.Unit.PIXELS);
        setHeight(height, Sizeable.Unit.PIXELS);
        panel.getContent().setSizeFull();
    }

    public void setRequired(Binder<?> required) {
        this.required = required;
    }

    /**
     * Runs on every close path (accept, cancel, window button, Escape); with a null handler the
     * close has no callback.
     */
    @Override
    public void windowClose(Window.CloseEvent e) {
        if (handler != null) {
            handler.handleResult(result);
        }
    }

    /**
     * Gets true only when accept passed validation, false for any other way of closing.
     */
    @FunctionalInterface
    public interface MessageBoxResultHandler {
        void handleResult(boolean result);
    }

    public VerticalLayout getLayout() {
        return layout;
    }

    public Panel getPanel() {
        return panel;
    }


}
