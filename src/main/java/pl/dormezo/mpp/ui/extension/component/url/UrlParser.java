/*
 * Replaces {key} placeholders in an action URL with values from a context provider, in one pass
 * over the characters. For example, /items/{id}/view with id mapped to 42 yields /items/42/view.
 */
package pl.dormezo.mpp.ui.extension.component.url;

import java.util.Optional;

import javax.validation.constraints.NotNull;

public class UrlParser {

    private UrlParser() {
        throw new UnsupportedOperationException("util class");
    }

    public static String parse(@NotNull String url, @NotNull UrlActionContextValueProvider valueProvider) {

        StringBuilder urlBuilder = new StringBuilder();
        StringBuilder placeHolderBuilder = new StringBuilder();
        boolean placeHolder = false;

        // Characters inside braces collect into the key and characters outside are copied. Each
        // closing brace ends the current key.
        for (int i = 0; i < url.length(); i++) {

            char c = url.charAt(i);

            if (c == '{')
                placeHolder = true;
            else if (c == '}') {
                String placeHolderKey = placeHolderBuilder.toString();
                // A null value from the provider counts as missing and aborts the whole parse.
                String value = getContextValue(valueProvider, placeHolderKey)
                    .orElseThrow(() -> new MissingContextValueException("missing value for placeHolder:" + placeHolderKey));
                urlBuilder.append(value);
                placeHolderBuilder = new StringBuilder();
                placeHolder = false;
            }
            else {
                if (placeHolder)
                    placeHolderBuilder.append(c);
                else
                    urlBuilder.append(c);
            }

        }

        // An opening brace that is never closed, as in /items/{id, leaves the flag set and fails
        // here.
        if (containsStructureErrors(placeHolderBuilder, placeHolder)) {
            throw new MalformedActionUrlException(url + " not properly formatted");
        }

        return urlBuilder.toString();

    }


    private static Optional<String> getContextValue(@NotNull UrlActionContextValueProvider valueProvider, String placeHolderKey) {
        return Optional.ofNullable(valueProvider.getValue(placeHolderKey));
    }

    private static boolean containsStructureErrors(StringBuilder placeHolderBuilder, boolean placeHolder) {
        return placeHolder || placeHolderBuilder.length() > 0;
    }
}
