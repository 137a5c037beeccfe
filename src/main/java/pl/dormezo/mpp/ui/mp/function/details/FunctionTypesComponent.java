/*
 * Shows a titled row of buttons, one per supported function type, and tracks which type is
 * currently chosen. The constructor stores its inputs and then calls init, which adds the title
 * and builds every button into a wrapping CSS layout. allButtons keeps those buttons so that a
 * click can clear the previous selection. In editable mode each button gets an internal handler,
 * registered before the caller's listener, that marks it selected and updates chosenType. In
 * read-only mode no handler is attached and every button is disabled. getChosenType returns the
 * current pick.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.mpp.ui.Messages;

/**
 * Components with fuction types buttons
 */
class FunctionTypesComponent extends VerticalLayout {

    private static final long serialVersionUID = -1447198302193689180L;
    private static final String REGION_BUTTON_STYLE = "hyperon-button-region";
    private static final String SELECTED_BTN_STYLE = "hyperon-button-selected";

    private final Collection<FunctionType> supportedLanguages;
    /**
     * Set once by the constructor and then replaced on each click in editable mode; basicButton
     * compares it by reference, so only the constructor value decides which button starts out
     * selected.
     */
    private FunctionType chosenType;
    private boolean readOnly;
    private Button.ClickListener listener;
    private List<Button> allButtons;

    private FunctionTypesComponent(FunctionType chosenType, boolean readOnly, Button.ClickListener listener, Collection<FunctionType> supportedLanguages) {
        this.chosenType = chosenType;
        this.readOnly = readOnly;
        this.listener = listener;
        this.supportedLanguages = supportedLanguages;
        // init must run last here, because building the buttons reads chosenType, readOnly,
        // listener and supportedLanguages.
        init();
    }

    static FunctionTypesComponent editableTypesComponent(FunctionType chosenType, Button.ClickListener listener, Collection<FunctionType> supportedLanguages) {
        return new FunctionTypesComponent(chosenType, false, listener, supportedLanguages);
    }

    static FunctionTypesComponent readOnlyTypesComponent(FunctionType chosenType, Collection<FunctionType> supportedLanguages) {
        return new FunctionTypesComponent(chosenType, true, null, supportedLanguages);
    }

    private void init() {
        Label title = Labels.smallText(Messages.message("parametrization.functions.properties.type"));
        setSpacing(false);
        setMargin(false);
        addComponent(title);
        createTypesButton();
    }

    private void createTypesButton() {
        // allButtons has to be filled before any click can arrive, since changedTypeClicked walks
        // it to clear the old selection.
        allButtons = createAllButtons();

        CssLayout layout = createWrapper();
        allButtons.forEach(layout::addComponent);

        addComponent(layout);
    }

    private CssLayout createWrapper() {
        CssLayout layout = new CssLayout();
        layout.addStyleName("tags");
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setHeightUndefined();
        return layout;
    }

    private List<Button> createAllButtons() {
        return supportedLanguages.stream()
                .map(this::createSimpleButtonFor)
                .collect(Collectors.toList());
    }


    private Button createSimpleButtonFor(FunctionType value) {
        Button button = basicButton(value);

        // Without this handler, which is left off in read-only mode, chosenType never changes
        // after construction.
        if (canBeEnabled()) {
            button.addClickListener(this::changedTypeClicked);
        }
        if (listener != null) {
            button.addClickListener(listener);
        }

        return button;
    }

    private Button basicButton(FunctionType value) {
        String caption = value.code().toLowerCase();
        Button button;

        if (value != chosenType) {
            button = Buttons.styledButton(caption);
            button.setEnabled(canBeEnabled());
        } else {
            button = createSelectedButtonFor(caption);
        }

        return button;
    }

    private void changedTypeClicked(Button.ClickEvent event) {
        // Every button is reset first, the clicked one included, which re-enables the whole row.
        // Then only the clicked button is restyled and disabled, so a selected type cannot be
        // clicked again.
        allButtons.forEach(this::setButtonToDefault);

        event.getButton().addStyleName(REGION_BUTTON_STYLE);
        event.getButton().addStyleName(SELECTED_BTN_STYLE);
        event.getButton().setEnabled(false);
        // The caption came from value.code() in lower case, so FunctionType.of receives that
        // lower-case code and has to map it back to a type.
        chosenType = FunctionType.of(event.getButton().getCaption());
    }

    private void setButtonToDefault(Button btn) {
        btn.removeStyleName(REGION_BUTTON_STYLE);
        btn.removeStyleName(SELECTED_BTN_STYLE);
        btn.setEnabled(true);
    }


    private boolean canBeEnabled() {
        return !readOnly;
    }

    /**
     * The selected button is always disabled, even in editable mode, so clicking the type that is
     * already chosen does nothing.
     */
    private Button createSelectedButtonFor(String caption) {
        Button button = Buttons.styledSelectedButton(caption);
        button.setEnabled(false);
        button.addStyleName("hyperon-button");
        button.addStyleName(REGION_BUTTON_STYLE);
        return button;
    }


    public FunctionType getChosenType() {
        return chosenType;
    }
}
