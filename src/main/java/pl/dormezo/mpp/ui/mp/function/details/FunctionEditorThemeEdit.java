/*
 * Dialog that offers the code editor's Ace themes as a grid of picture buttons and saves the one
 * clicked. getRows, getColumns, getSelectableList and createButton give the
 * SelectableButtonGridDialogBox superclass a 10 by 3 grid, the theme names and the button for each
 * name. The constructor marks the currently selected theme. A click passes the chosen theme to
 * FunctionSaveThemePresenter and closes the dialog.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.aceeditor.AceTheme;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.SelectableButtonGridDialogBox;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.layout.main.VerticalButton;

@SuppressWarnings("squid:MaximumInheritanceDepth")
class FunctionEditorThemeEdit extends SelectableButtonGridDialogBox<String> {

    private static final long serialVersionUID = -1966091907440553059L;

    private static final String MAIN_STYLE = "theme-selection-popup";

    /**
     * transient, so it is not written when the dialog is serialized and is null after
     * deserialization.
     */
    private transient FunctionSaveThemePresenter presenter;

    FunctionEditorThemeEdit(FunctionSaveThemePresenter presenter, String selected) {
        setCaption(Messages.message("parametrization.functions.rhino.editor.chooseTheme"));
        this.presenter = presenter;
        addStyleName(MAIN_STYLE);
        setWidth("800px");

        setSelected(selected);
    }

    private void setSelected(String selected) {
        // Matches on a substring of the caption and stops at the first hit, so a name contained in
        // several captions marks whichever button comes first in layout order.
        for (Component comp : getLayout()) {
            if (comp.getCaption().contains(selected)) {
                comp.addStyleName("button-selected");
                break;
            }
        }
    }

    private List<String> getWorkingThemes(AceTheme[] versions) {
        List<String> themes = new ArrayList<>();
        for (AceTheme theme : versions) {
            // AceTheme.kr is left out; every other enum constant is offered under its name().
            if (!theme.equals(AceTheme.kr)) {
                themes.add(theme.name());
            }
        }
        return themes;
    }

    @Override
    protected int getRows() {
        return 10;
    }

    @Override
    protected int getColumns() {
        return 3;
    }

    @Override
    protected List<String> getSelectableList() {
        return getWorkingThemes(AceTheme.values());
    }

    @Override
    protected Button createButton(String themeType) {
        // The second argument is looked up in EDITOR_THEME_MODE by theme name; each button is a
        // fixed 175 px high and fills its cell's width.
        Button b = new VerticalButton(themeType, UITheme.EDITOR_THEME_MODE.get(themeType));

        b.setHeight(175.0F, Sizeable.Unit.PIXELS);
        b.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);

        addClickEvent(b, themeType);

        return b;
    }

    @Override
    protected void addClickEvent(Button button, String themeType) {
        button.addClickListener(event -> {
            // Names come from AceTheme.name(), so valueOf maps each one back to the same constant.
            presenter.saveThemePreference(AceTheme.valueOf(themeType));
            close();
        });
    }
}
