/*
 * Information dialog with a single close button: the body is a nested Panel holding a vertical
 * layout that callers fill, and closing the window by any path calls the optional no-argument
 * handler. Dialogs come from the handler constructor, the openInfoSmall shortcut, or
 * InfoDialogBoxBuilder, whose build passes itself to a constructor that copies caption, body, size
 * and resizable flag. initBodyComponent runs inside the base constructor, so layout already exists
 * when these constructors add content.
 */
package pl.dormezo.hyperon.ui.component.v8;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.factory.PopupButtons;

public class InfoDialogBox extends AbstractDialogBox implements Window.CloseListener {

    private static final long serialVersionUID = 1606318186024797202L;
    private transient InfoBoxResultHandler handler;
    private VerticalLayout layout;
    protected Button buttonClose;

    /**
     * Registers no close listener, so in this class windowClose and the handler do not run for
     * dialogs made this way.
     */
    protected InfoDialogBox() {
        // do nothing
    }

    public InfoDialogBox(InfoBoxResultHandler handler) {
        this.handler = handler;
        addCloseListener(this);
    }

    public InfoDialogBox(InfoDialogBoxBuilder builder) {
        this.handler = builder.handler;
        this.setCaption(builder.caption);
        if (builder.body != null) {
            this.layout.addComponent(builder.body);
        }
        this.setResizable(builder.resizable);

        // Without withUnit neither size is applied and the base 500 by 420 stays; for example
        // withWidth(300) plus withUnit(PIXELS) gives a window 300 pixels wide and 420 high.
        // resizable defaults to false, as in the base.
        if (builder.width != null && builder.unit != null) {
            this.setWidth(builder.width, builder.unit);
        }

        if (builder.height != null && builder.unit != null) {
            this.setHeight(builder.height, builder.unit);
        }
        addCloseListener(this);
    }

    private static InfoDialogBox createBasicDialog(String caption, Component body) {
        // The cast selects the handler constructor over the builder one, because a bare null would
        // match both.
        InfoDialogBox dialog = new InfoDialogBox((InfoBoxResultHandler) null);
        dialog.setCaption(caption);
        dialog.layout.addComponent(body);
        return dialog;
    }

    /**
     * 450 by 160 pixels, plain-text message, no handler.
     */
    public static void openInfoSmall(String caption, String message) {
        InfoDialogBox dialog = createBasicDialog(caption, new Label(message));
        dialog.setWidth(450, Sizeable.Unit.PIXELS);
        dialog.setHeight(160, Sizeable.Unit.PIXELS);
        dialog.open();
    }

    @Override
    protected Component initBodyComponent() {
        Panel panel = Panels.nestedPanel();
        layout = new VerticalLayout();
        layout.setSizeFull();
        panel.setContent(layout);
        panel.setSizeFull();
        return panel;
    }

    @Override
    protected List<Button> getButtons() {
        // Builds a new list on each call but reuses the same close button, created on first use.
        List<Button> buttons = new ArrayList<>();
        if (buttonClose == null) {
            buttonClose = PopupButtons.createCloseButton(event -> close());
        }
        buttons.add(buttonClose);
        return buttons;
    }

    public void cancel() {
        close();
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // The handler is optional; null means closing has no callback.
        if (handler != null) {
            handler.handleResult();
        }
    }

    @FunctionalInterface
    public interface InfoBoxResultHandler {
        void handleResult();
    }

    public VerticalLayout getLayout() {
        return layout;
    }

    public static class InfoDialogBoxBuilder {
        private String caption;
        private Component body;
        private boolean resizable;
        /**
         * Boxed so that null marks a size that was never set.
         */
        private Float width;
        private Float height;
        /**
         * One unit shared by width and height; both are ignored while it is null.
         */
        private Sizeable.Unit unit;
        private InfoBoxResultHandler handler;

        public InfoDialogBoxBuilder withCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public InfoDialogBoxBuilder withWidth(float width) {
            this.width = width;
            return this;
        }

        public InfoDialogBoxBuilder withHeight(float height) {
            this.height = height;
            return this;
        }

        public InfoDialogBoxBuilder withUnit(Sizeable.Unit unit) {
            this.unit = unit;
            return this;
        }

        public InfoDialogBoxBuilder withBody(Component body) {
            this.body = body;
            return this;
        }

        public InfoDialogBoxBuilder withHandler(InfoBoxResultHandler handler) {
            this.handler = handler;
            return this;
        }

        public InfoDialogBoxBuilder withResizable(boolean resizable) {
            this.resizable = resizable;
            return this;
        }

        public InfoDialogBox build() {
            return new InfoDialogBox(this);
        }

    }
}
