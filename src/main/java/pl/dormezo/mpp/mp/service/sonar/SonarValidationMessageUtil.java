/*
 * Turns the messages of one report result into a single string, using each message's toString and
 * putting the given separator between them.
 */
package pl.dormezo.mpp.mp.service.sonar;

public class SonarValidationMessageUtil {

    private SonarValidationMessageUtil() {
        throw new UnsupportedOperationException();
    }

    public static String getJoinedString(SonarReportResult reportResult, String lineSeparator) {
        StringBuilder result = new StringBuilder();
        for (SonarValidationMessage message : reportResult.getMessages()) {
            // The separator goes in only when text is already present, so it never leads. No
            // messages give an empty string.
            if (result.length() > 0) {
                result.append(lineSeparator);
            }
            result.append(message);
        }
        return result.toString();
    }
}
