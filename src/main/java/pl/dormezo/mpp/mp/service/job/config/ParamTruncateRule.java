/*
 * Describes one truncation rule for parameter codes: a priority, a wildcard pattern compiled to an
 * anchored regex, tail limits (minimum, maximum and a maximum Period) and an archive flag. The
 * nested Builder takes priority and pattern first, then optional values through chained calls;
 * anything left unset stays 0, null or false. matches tests a whole code against the regex, and
 * toString gives a padded one-line summary for logs.
 */
package pl.dormezo.mpp.mp.service.job.config;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.system.conf.Period;

public class ParamTruncateRule {

    private int priority;

    private String pattern;

    private Pattern regex;

    // ogony
    private int minTail;
    private int maxTail;
    private Period maxInterval;
    private boolean archive;

    public boolean matches(String paramCode) {
        return regex.matcher(paramCode).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Rule[");
        sb.append(priority);
        // Pads the pattern to 30 characters so rules line up in logs; longer patterns are kept
        // whole.
        sb.append(' ').append(StringUtils.rightPad(pattern, 30));
        sb.append(" tail=").append(minTail).append('/').append(maxTail).append('/').append(maxInterval);
        if (archive) {
            sb.append(", archive");
        }
        sb.append(']');

        return sb.toString();
    }

    public int getPriority() {
        return priority;
    }

    public String getPattern() {
        return pattern;
    }

    public Pattern getRegex() {
        return regex;
    }

    public int getMinTail() {
        return minTail;
    }

    public int getMaxTail() {
        return maxTail;
    }

    public Period getMaxInterval() {
        return maxInterval;
    }

    public boolean isArchive() {
        return archive;
    }

    public static class Builder {

        ParamTruncateRule rule;

        public Builder(int priority, String pattern) {
            rule = new ParamTruncateRule();
            rule.priority = priority;
            rule.pattern = pattern;
            // Only '*' is turned into '.*', and other regex characters keep their regex meaning;
            // for example 'TEMP*' becomes '^TEMP.*$', which matches 'TEMP' and 'TEMP1' but not
            // 'XTEMP'.
            rule.regex = Pattern.compile("^" + pattern.replace("*", ".*") + "$");
        }

        public Builder withMinTail(int minTail) {
            rule.minTail = minTail;
            return this;
        }

        public Builder withMaxTail(int maxTail) {
            rule.maxTail = maxTail;
            return this;
        }

        public Builder withMaxInterval(Period maxInterval) {
            rule.maxInterval = maxInterval;
            return this;
        }

        public Builder withArchive(boolean archive) {
            rule.archive = archive;
            return this;
        }

        public ParamTruncateRule build() {
            // Returns the same object the builder keeps changing, so with-calls made after build
            // also alter the returned rule.
            return rule;
        }
    }

}
