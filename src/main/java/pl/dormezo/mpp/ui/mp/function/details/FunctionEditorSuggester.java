/*
 * Finds the start of the statement before the cursor and passes that trimmed token, with the whole
 * text, to the provider. It converts the provider's suggestions to ace editor ones. Applying a
 * suggestion inserts its text at the cursor.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import java.util.List;
import java.util.stream.Collectors;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

/**
 * Code completion of the function editor. The context token is the current statement up to the
 * cursor, e.g. "mpp.get('" in "x = mpp.get('".
 */
class FunctionEditorSuggester implements Suggester {

    private static final String STATEMENT_SEPARATORS = ";{}=\n";

    private final transient SuggestionProvider provider;

    FunctionEditorSuggester(SuggestionProvider provider) {
        this.provider = provider;
    }

    @Override
    public List<Suggestion> getSuggestions(String text, int cursor) {
        String before = text.substring(0, cursor);
        int start = before.length();
        // Walks back from the cursor until it reaches ; { } = or a newline. For "x = mpp.get('"
        // with the cursor at the end, it stops after "=", giving " mpp.get('", which is trimmed to
        // "mpp.get('".
        while (start > 0 && STATEMENT_SEPARATORS.indexOf(before.charAt(start - 1)) < 0) {
            start--;
        }
        String token = before.substring(start).trim();
        return provider.getSuggestions(token, null, text).stream()
                .map(s -> new Suggestion(s.getDisplay(), s.getDescription(), s.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public String applySuggestion(Suggestion suggestion, String text, int cursor) {
        // Nothing before the cursor is replaced, so text already typed stays in place.
        return text.substring(0, cursor) + suggestion.getSuggestionText() + text.substring(cursor);
    }
}
