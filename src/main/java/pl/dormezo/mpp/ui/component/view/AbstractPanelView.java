/*
 * Builds a full-size panel whose content is a vertical layout holding one bordered inner layout,
 * into which a header row and a content area are placed. The captioned constructor creates the
 * title label and then the header, so the header sits above any content added later. Buttons
 * registered with addButton stay in a list until buildButtons places them in a button row inside
 * the header. Subtitle and clipboard button calls add to the same title row, so their order of
 * calls decides their order on screen.
 */
package pl.dormezo.mpp.ui.component.view;

import com.vaadin.jsclipboard.JSClipboardButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.Layouts;

public class AbstractPanelView extends Panel {

    private static final long serialVersionUID = 1333283199367667723L;

    /**
     * Holds the header first and then contentDiv, which addComponent appends below it.
     */
    private VerticalLayout borderedDiv = new VerticalLayout();
    protected VerticalLayout contentDiv = new VerticalLayout();
    private List<Button> buttons = new ArrayList<>();
    private HorizontalLayout headerDiv = new HorizontalLayout();
    private HorizontalLayout titleDiv = Layouts.horizontalLayoutWithoutSpacing();
    private Label titleLabel;
    private Label subTitleLabel;
    private HorizontalLayout buttonDiv;
    private VerticalLayout fullDiv;

    public AbstractPanelView() {
        init();
    }

    /**
     * createTitle must run before createHeader, because createHeader adds titleLabel to the title
     * row.
     */
    public AbstractPanelView(String caption) {
        this();
        createTitle(caption);
        createHeader();
    }

    /**
     * Only records the button; it is not shown until buildButtons runs.
     */
    public void addButton(Button button) {
        buttons.add(button);
    }

    private void init() {
        setSizeFull();
        setStyleName("main-panel");

        fullDiv = new VerticalLayout();
        fullDiv.setSizeFull();

        borderedDiv.setSizeFull();
        borderedDiv.setMargin(false);
        borderedDiv.setStyleName("main-panel-div");

        fullDiv.addComponent(borderedDiv);
        fullDiv.setExpandRatio(borderedDiv, 1.0f);

        setContent(fullDiv);
    }

    /**
     * Runs on every addComponent call. It re-adds contentDiv to the bordered layout with an expand
     * ratio of 1, so the content takes the height left under the header.
     */
    private void initContent() {
        if (contentDiv == null) {
            contentDiv = new VerticalLayout();
        }
        contentDiv.setSizeFull();
        borderedDiv.addComponent(contentDiv);
        borderedDiv.setExpandRatio(contentDiv, 1.0f);
    }

    public void addComponent(Component component) {
        initContent();
        contentDiv.addComponent(component);
    }

    /**
     * A subtitle appears only if createSubTitle ran before this method; otherwise just the title
     * label goes into the title row.
     */
    protected void createHeader() {
        titleDiv.addComponent(titleLabel);

        if (subTitleLabel != null) {
            titleDiv.addComponent(subTitleLabel);
        }

        headerDiv.setSpacing(false);
        headerDiv.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        headerDiv.setStyleName("panel-header");
        headerDiv.addComponent(titleDiv);

        borderedDiv.addComponent(headerDiv);
    }

    /**
     * The button is appended to the title row after the title and any subtitle, and it is returned
     * so callers can configure it further.
     */
    protected JSClipboardButton addCopyToClipboardButton(Component component) {
        JSClipboardButton clipboardButton = Buttons.clipboardButton(component, true);
        clipboardButton.addStyleName("clipboard-panel-header");
        titleDiv.addComponent(clipboardButton);
        return clipboardButton;
    }

    /**
     * The component must already be a child of contentDiv, because the layout rejects expand
     * ratios for components it does not hold.
     */
    public void setContentRatio(Component component, float ratio) {
        contentDiv.setExpandRatio(component, ratio);
    }

    protected void createTitle(String title) {
        titleLabel = new Label(title);
        titleLabel.setStyleName("panel-title");
    }

    protected void createSubTitle(String subTitleText) {
        subTitleLabel = Labels.subTitle(subTitleText);
    }

    /**
     * With an empty list it returns before any button row exists, and a row built earlier is left
     * untouched. Otherwise the row is cleared and refilled, so calling it again does not duplicate
     * buttons.
     */
    protected void buildButtons() {
        if (buttons.isEmpty()) {
            return;
        }
        initButtonDiv();
        for (Button button : buttons) {
            buttonDiv.addComponent(button);
        }
    }

    protected void removeAllComponents() {
        contentDiv.removeAllComponents();
    }

    /**
     * The row is created and attached to the right of the title row only once; later calls just
     * empty it.
     */
    private void initButtonDiv() {
        if (buttonDiv == null) {
            buttonDiv = new HorizontalLayout();
            buttonDiv.setSpacing(false);
            buttonDiv.setWidthUndefined();
            buttonDiv.setStyleName("panel-buttons");
            headerDiv.addComponent(buttonDiv);
        } else {
            buttonDiv.removeAllComponents();
        }
    }

    /**
     * Requires the title to exist, which only the captioned constructor guarantees.
     */
    public String getTitle() {
        return titleLabel.getValue();
    }

    public void setTitle(String title) {
        titleLabel.setValue(title);
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Label getSubTitleLabel() {
        return subTitleLabel;
    }
}
