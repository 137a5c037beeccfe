/*
 * Chooses one of three word forms for a count, and splits a slash-separated list into exactly
 * three forms.
 */
package pl.dormezo.mpp.utils;

import io.oblevik.runtime.engine.util.EngineUtil;

public abstract class LexicalHelper {
    public static String sayEnding(int number, String form1, String form2, String form3) {
        if (number == 1) {
            return form1;
        } else {
            int lastTwoDigits = number % 100;
            int lastDigit = lastTwoDigits % 10;

            // Examples: 22 gives form2; 12 and 25 give form3; 1 gives form1 but 21 gives form3.
            // Negative counts produce negative remainders and fall to form3.
            if ((lastDigit >= 2 && lastDigit <= 4) && (lastTwoDigits <= 9 || lastTwoDigits >= 20)) {
                return form2;
            } else {
                return form3;
            }
        }
    }

    public static String[] getForms(String allForms) {
        String[] tokens = EngineUtil.split(allForms, '/', 3);
        String[] forms = new String[3];

        // A missing form copies the previous one, so a/b gives a, b, b. If split returns no
        // tokens, every form is a dash.
        forms[0] = tokens.length >= 1 ? tokens[0] : "-";
        forms[1] = tokens.length >= 2 ? tokens[1] : forms[0];
        forms[2] = tokens.length >= 3 ? tokens[2] : forms[1];

        return forms;
    }
}
