/*
 * Vertical layout of an ace editor holding the test script, a run button and a read-only result
 * area. Run passes the script and the current function type to the given invoker and writes the
 * result's toString into the area. On failure it also opens the error popup. setMode changes both
 * the stored type and the editor mode, so later runs use the new type. The editor and the result
 * share spare height equally.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.util.function.BiFunction;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceTheme;

import io.oblevik.runtime.function.FunctionType;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.ui.Messages;

/**
 * Function tester: a script calling the function, a run button and the outcome of the run. A
 * failed run also opens the list of its messages.
 */
class TesterComponent extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    private final AceEditor editor;
    private final TextArea result = new TextArea();
    /**
     * Not final: setMode replaces it, and run reads it at click time.
     */
    private FunctionType type;

    TesterComponent(FunctionType type, CommonFunctionDetailsPresenter presenter, String testerValue,
            BiFunction<String, FunctionType, TestResult> invoker) {
        this.type = type;
        setCaption(Messages.message("parametrization.functions.tester.title"));
        setMargin(false);
        setSizeFull();
        editor = EditorHelper.constructEditor(type);
        editor.setSizeFull();
        editor.setTheme(presenter.getUserThemePreference());
        // Called only after the editor exists, since it writes into it.
        setTesterValue(testerValue);
        Button run = Buttons.basicButton(Messages.message("parametrization.functions.tester.run"));
        run.addClickListener(event -> run(invoker));
        result.setReadOnly(true);
        result.setSizeFull();
        addComponents(editor, run, result);
        setExpandRatio(editor, 1);
        setExpandRatio(result, 1);
    }

    private void run(BiFunction<String, FunctionType, TestResult> invoker) {
        TestResult testResult = invoker.apply(editor.getValue(), type);
        // setValue still works on a read-only area; read-only only stops the user from typing.
        result.setValue(testResult.toString());
        if (!testResult.isSuccess()) {
            new TesterErrorPopup(testResult).openWindow();
        }
    }

    void setMode(FunctionType type) {
        this.type = type;
        editor.setMode(EditorHelper.getMode(type));
    }

    void setTheme(AceTheme theme) {
        editor.setTheme(theme);
    }

    void setTesterValue(String value) {
        editor.setValue(value == null ? "" : value);
    }

    String getTesterValue() {
        return editor.getValue();
    }
}
