// Stand-in for the Vaadin add-on AceEditor (org.vaadin.addons:aceeditor, not on Maven Central): Ctrl+Space in the editor lists
// the suggester's suggestions for the cursor position in a small window; choosing one applies it to the text.
package org.vaadin.aceeditor;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;

public class SuggestionExtension implements Serializable {

    private final Suggester suggester;

    public SuggestionExtension(Suggester suggester) {
        this.suggester = suggester;
    }

    /**
     * In this stub the shortcut is a server-side listener that fires only when the editor itself
     * is the target and is editable; the add-on's extension instead handles its suggestion popup
     * in the browser.
     */
    public void extend(AceEditor editor) {
        editor.addShortcutListener(new ShortcutListener("suggest", KeyCode.SPACEBAR, new int[]{ModifierKey.CTRL}) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (target == editor && !editor.isReadOnly()) {
                    suggest(editor);
                }
            }
        });
    }

    private void suggest(AceEditor editor) {
        String text = editor.getValue();
        int cursor = editor.getCursorPosition();
        List<Suggestion> suggestions = suggester.getSuggestions(text, cursor);
        if (suggestions == null || suggestions.isEmpty()) {
            return;
        }
        ListSelect<Suggestion> list = new ListSelect<>(null, suggestions);
        list.setItemCaptionGenerator(Suggestion::getDisplayText);
        list.setRows(Math.min(10, suggestions.size()));
        Window window = new Window(null, list);
        window.addStyleName("ace-suggestions");
        list.addSelectionListener(e -> e.getFirstSelectedItem().ifPresent(s -> {
            window.close();
            editor.setValue(suggester.applySuggestion(s, text, cursor));
            editor.focus();
        }));
        editor.getUI().addWindow(window);
        list.focus();
    }
}
