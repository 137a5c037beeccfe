package pl.dormezo.mpp.ui;

/**
 * Implementacja interfejsu daje dostep do zmiennych dostepnych globalnie dla uzytkownika w danym UI.
 */
public interface GuiStorage {

    /**
     * Code of the profile selected in the current UI.
     */
    String getCurrentProfileCode();

    void setCurrentProfileCode(String currentProfileCode);
}
