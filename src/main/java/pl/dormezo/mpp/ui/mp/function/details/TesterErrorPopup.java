/*
 * Opens a resizable info dialog that lists the messages of a function test result. Each message
 * becomes one row holding a coloured dot, the message type and the preformatted text. openWindow
 * places the list built by getMessagesListComponent inside a full-size panel, so a long list
 * scrolls inside the dialog. Each row comes from createItemComponent. A null message list produces
 * an empty body.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.EnumMap;
import java.util.function.Supplier;

import pl.dormezo.hyperon.ui.component.factory.LabelsIcon;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessage;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.TestMessageType;
import pl.dormezo.mpp.ui.Messages;

/**
 * Opens popup window with test message list. Gets {@link pl.dormezo.mpp.mp.service.function.TestResult} object with message list.
 */
class TesterErrorPopup {
    // a fresh icon per row, since a component can only be attached to one parent
    private static final EnumMap<TestMessageType, Supplier<Label>> TYPE_TO_IMAGE = new EnumMap<>(TestMessageType.class);

    static {
        // INFO maps to green, WARN to yellow and ERROR to red. The supplier is called once per row
        // when that row is built.
        TYPE_TO_IMAGE.put(TestMessageType.INFO, LabelsIcon::buildGreenDot);
        TYPE_TO_IMAGE.put(TestMessageType.WARN, LabelsIcon::buildYellowDot);
        TYPE_TO_IMAGE.put(TestMessageType.ERROR, LabelsIcon::buildRedDot);
    }

    private final TestResult testResult;

    TesterErrorPopup(TestResult testResult) {
        this.testResult = testResult;
    }

    void openWindow() {
        String windowTitle = Messages.message("parametrization.functions.tester.error.popup");

        // Creating the window
        Panel scrollPanel = Panels.nestedPanel();
        scrollPanel.setContent(getMessagesListComponent());
        scrollPanel.setSizeFull();

        new InfoDialogBox.InfoDialogBoxBuilder().withCaption(windowTitle)
                .withBody(scrollPanel)
                .withResizable(true)
                .build().open();

    }

    private VerticalLayout getMessagesListComponent() {
        VerticalLayout ret = Layouts.verticalLayoutWithoutSpacing();
        // The list keeps an undefined size and grows with its content, so the enclosing full-size
        // panel scrolls instead of squeezing the rows.
        ret.setSizeUndefined();

        if (testResult.getMessages() != null) {
            for (TestMessage msg : testResult.getMessages()) {
                ret.addComponent(createItemComponent(msg.getType(), msg.getMessage()));
            }
        }

        return ret;
    }

    private HorizontalLayout createItemComponent(TestMessageType type, String messageText) {
        HorizontalLayout ret = new HorizontalLayout();
        ret.setWidth(100, Sizeable.Unit.PERCENTAGE);
        ret.setDefaultComponentAlignment(Alignment.TOP_LEFT);

        Supplier<Label> icon = TYPE_TO_IMAGE.get(type);
        ret.addComponent(icon != null ? icon.get() : null);

        Label typeLabel = new Label(type.toString());
        Label messageLabel = new Label(messageText, ContentMode.PREFORMATTED);

        // The fixed 65 px width keeps the message text starting at the same position on every row.
        typeLabel.setWidth(65, Sizeable.Unit.PIXELS);
        ret.addComponent(typeLabel);

        messageLabel.setWidthUndefined();
        ret.addComponent(messageLabel);
        // The expand ratio gives all spare row width to the message label, while the icon and the
        // type label keep their own widths.
        ret.setExpandRatio(messageLabel, 100f);

        return ret;
    }
}
