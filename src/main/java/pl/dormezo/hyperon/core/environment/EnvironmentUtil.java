/*
 * Splits the comma-separated external environment codes property into trimmed codes.
 */
package pl.dormezo.hyperon.core.environment;

import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

class EnvironmentUtil {

    private EnvironmentUtil() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * A null property gives an empty array. StringTokenizer skips empty tokens, so " uat,,prod "
     * yields [uat, prod], while a spaces-only token, as in "uat, ,prod", leaves its slot null.
     */
    static String[] resolveCodes(String envCodesProperty) {
        if (envCodesProperty == null) {
            return new String[0];
        }

        StringTokenizer stringTokenizer = new StringTokenizer(envCodesProperty, ",");
        int tokensCount = stringTokenizer.countTokens();
        String[] codes = new String[tokensCount];
        for (int i = 0; i < tokensCount; i++) {
            String envCode = stringTokenizer.nextToken().trim();
            if (StringUtils.isNotBlank(envCode)) {
                codes[i] = envCode;
            }
        }
        return codes;
    }
}
