package pl.dormezo.mpp.ui.mp.function.details;

import org.vaadin.aceeditor.AceTheme;

/**
 * Stores the editor theme the user chose.
 */
public interface FunctionSaveThemePresenter {

    void saveThemePreference(AceTheme aceTheme);
}
