package pl.dormezo.mpp.ui;

import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import pl.dormezo.mpp.ui.layout.main.MainView;

public final class UIUtils {

    /**
     * Konstruktory
     */

    private UIUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Publiczne metody
     */

    /**
     * Ustawia podany komponent jako cala zawartosc UI.
     *
     * @param component
     */
    public static void setWindow(Component component) {
        // Replaces the whole UI content, unlike setMainContent, which swaps the view inside
        // MainView.
        getUIView().setMainContent(component);
    }

    /**
     * Zwraca aktualny widok.
     *
     * @return UIView
     */
    private static UIView getUIView() {
        // UI.getCurrent() is null outside a thread bound to a UI, and the cast requires that UI to
        // implement UIView.
        return (UIView) UI.getCurrent();
    }

    /**
     * Ustawia widok glowny na podany widok.
     *
     * @param component Component
     */
    public static void setMainContent(Component component) {
        // The cast requires the main screen to be shown already; before that, the content is not a
        // MainView.
        MainView mainComponent = (MainView) getUIView().getMainContent();
        // The view swap runs under the session lock so it can also be called from threads that do
        // not already hold it.
        UI.getCurrent().getSession().getLockInstance().lock();
        try {
            mainComponent.showView(component);
        } finally {
            UI.getCurrent().getSession().getLockInstance().unlock();
        }
    }

    /**
     * Zwraca aktualny widok glowny.
     *
     * @return Component
     */
    public static Component getMainContent() {
        return ((MainView) getUIView().getMainContent()).getView();
    }
}
