/*
 * Static factory for Ace code editors configured for a function's language. constructEditor picks
 * the syntax mode from the function type, applies the default theme, turns on the worker and
 * points the theme, mode and worker paths at /static/ace under the servlet context path.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.google.common.collect.ImmutableMap;
import com.vaadin.server.VaadinServlet;

import java.util.Map;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.aceeditor.AceTheme;

import io.oblevik.runtime.function.FunctionType;

class EditorHelper {

    /**
     * This is evaluated once when the class loads, so the class must first be used while a Vaadin
     * servlet is current.
     */
    private static final String PATH = VaadinServlet.getCurrent().getServletContext().getContextPath() + "/static/ace";

    static final AceTheme DEFAULT_ACE_THEME = AceTheme.tomorrow_night_eighties;
    private static final Map<FunctionType, AceMode> MODE_FOR_TYPE = ImmutableMap.of(
            FunctionType.GROOVY, AceMode.groovy,
            FunctionType.RHINO, AceMode.javascript,
            FunctionType.PYTHON, AceMode.python
    );

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private EditorHelper() {
        throw new UnsupportedOperationException();
    }

    static AceEditor constructEditor(FunctionType functionType) {
        AceEditor component = new AceEditor();
        component.setMode(getMode(functionType));
        component.setTheme(DEFAULT_ACE_THEME);
        component.setUseWorker(true);
        component.setThemePath(PATH);
        component.setModePath(PATH);
        component.setWorkerPath(PATH);
        return component;
    }

    /**
     * Only GROOVY, RHINO and PYTHON have a mode. Any other type throws IllegalArgumentException,
     * and constructEditor fails with it.
     */
    static AceMode getMode(FunctionType functionType) {
        AceMode aceMode = MODE_FOR_TYPE.get(functionType);
        if (aceMode == null) {
            throw new IllegalArgumentException("No editor mode for function type: " + functionType);
        }
        return aceMode;
    }

}
