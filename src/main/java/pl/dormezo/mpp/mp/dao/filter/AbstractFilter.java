/*
 * Shared state and helpers for filters over model elements. It holds include (plus) and exclude
 * (minus) sets for types, tags, region versions and user names, an update date range, two strict
 * matching flags and a set of codes. The setters for the plus and minus sets lowercase every entry
 * with the default locale and turn null into an empty set, so subclasses compare against lowercase
 * text. It also splits a search line into positive and negative tokens, tests text against them,
 * and supplies toString helpers. Subclasses in the same package read the package-private fields
 * directly.
 */
package pl.dormezo.mpp.mp.dao.filter;

import io.oblevik.runtime.engine.util.EngineUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.utils.DateUtil;

public abstract class AbstractFilter {
    /**
     * Captured once when the class loads; every lowercasing here uses it.
     */
    private final static Locale DEFAULT_LOCALE = Locale.getDefault();

    Set<String> plusLowercasedTypes;
    Set<String> minusLowercasedTypes;
    Set<String> plusLowercasedTags;
    Set<String> minusLowercasedTags;
    Set<String> plusLowercasedRegionVersions;
    Set<String> minusLowercasedRegionVersions;
    protected Set<String> plusLowercasedUserNames;
    protected Set<String> minusLowercasedUserNames;
    protected Date lastUpdateFrom;
    protected Date lastUpdateTo;
    boolean strictTagNameMode;
    boolean strictRegionNameMode;
    /**
     * Unlike the other sets, this one is stored as given, without lowercasing, and null stays
     * null.
     */
    Set<String> plusCodes;

    public void sePlusTags(Set<String> plusCategories) {
        plusLowercasedTags = lowercase(plusCategories);
    }

    public void setMinusTags(Set<String> minusCategories) {
        minusLowercasedTags = lowercase(minusCategories);
    }

    public void setPlusTypes(Set<String> plusTypes) {
        plusLowercasedTypes = lowercase(plusTypes);
    }

    public void setMinusTypes(Set<String> minusFunctionTypes) {
        minusLowercasedTypes = lowercase(minusFunctionTypes);
    }

    public void setPlusRegionVersions(Set<String> plusRegionVersions) {
        this.plusLowercasedRegionVersions = lowercase(plusRegionVersions);
    }

    public void setMinusRegionVersions(Set<String> minusRegionVersions) {
        this.minusLowercasedRegionVersions = lowercase(minusRegionVersions);
    }

    public void setPlusUserNames(Set<String> plusLowercasedUserNames) {
        this.plusLowercasedUserNames = lowercase(plusLowercasedUserNames);
    }


    public void setMinusUserNames(Set<String> minusLowercasedUserName) {
        this.minusLowercasedUserNames = lowercase(minusLowercasedUserName);
    }

    public boolean isDateControlled() {
        return lastUpdateFrom != null || lastUpdateTo != null;
    }

    /**
     * Null and empty sets both count as absent, through CollectionUtils.isEmpty.
     */
    private boolean isUserControlled() {
        return !CollectionUtils.isEmpty(plusLowercasedUserNames) || !CollectionUtils.isEmpty(minusLowercasedUserNames);
    }

    /**
     * True when any date bound or a non-empty user name set is present; for example, setting only
     * lastUpdateTo is enough.
     */
    public boolean isSessionControlled() {
        return isDateControlled() || isUserControlled();
    }

    protected String lowercase(String value) {
        return value != null ? value.toLowerCase(DEFAULT_LOCALE) : null;
    }

    /**
     * Null input yields an immutable empty set rather than null, so after any setter call the
     * field is non-null. Members that lowercase to the same value collapse into one: {"Ann",
     * "ann"} becomes {"ann"}.
     */
    protected Set<String> lowercase(Set<String> stringsToLowercase) {
        if (stringsToLowercase == null) {
            return Collections.emptySet();
        }
        return stringsToLowercase.stream().map(this::lowercase).collect(Collectors.toSet());
    }

    static protected class Token {

        final String value;
        final boolean positive;

        static Token createPositiveToken(String text) {
            return new Token(text, true);
        }

        static Token createNegativeToken(String text) {
            // Drops the first character; getTokens calls this only for words that start with "-".
            return new Token(text.substring(1), false);
        }

        @Override
        public String toString() {
            return (positive ? "+" : "-") + value;
        }

        public Token(String value, boolean positive) {
            this.value = value;
            this.positive = positive;
        }

    }

    /**
     * Blank or null input gives an empty array. Otherwise the line is trimmed, lowercased and
     * split on spaces, and blank pieces are skipped. Example: "Rate  -old -" gives +rate, -old and
     * +-, because a lone dash is kept as a positive token.
     */
    Token[] getTokens(String line) {
        if (StringUtils.isBlank(line)) {
            return new Token[0];
        }
        String text = lowercase(line.trim());
        List<Token> result = new ArrayList<>(2);
        for (String e : EngineUtil.split(text, ' ')) {
            if (StringUtils.isNotBlank(e)) {
                if (e.startsWith("-") && e.length() > 1) {
                    result.add(Token.createNegativeToken(e));
                } else {
                    result.add(Token.createPositiveToken(e));
                }
            }
        }
        return result.toArray(new Token[0]);
    }

    /**
     * Every positive token must occur as a substring and no negative token may occur; an empty
     * token array accepts any text. Example: [+rate, -old] accepts "base rate" but rejects "old
     * rate".
     */
    boolean acceptTokens(String text, Token[] tokens) {
        for (Token token : tokens) {
            if (token.positive && !text.contains(token.value)) {
                return false;
            }
            if (!token.positive && text.contains(token.value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints nothing for a null or empty collection, which keeps the toString output short.
     */
    void appendIfNotEmpty(StringBuilder sb, String name, Collection<?> coll) {
        if (coll != null && !coll.isEmpty()) {
            sb.append(' ').append(name).append('=').append(coll);
        }
    }

    void appendPublicationInterval(StringBuilder sb) {
        if (lastUpdateFrom != null) {
            sb.append(" pub.from=").append(DateUtil.printTimestamp(lastUpdateFrom));
        }
        if (lastUpdateTo != null) {
            sb.append(" pub.to=").append(DateUtil.printTimestamp(lastUpdateTo));
        }
    }

    public void setPlusCodes(Set<String> plusCodes) {
        this.plusCodes = plusCodes;
    }

    public Set<String> getPlusLowercasedUserNames() {
        return plusLowercasedUserNames;
    }

    public Set<String> getMinusLowercasedUserNames() {
        return minusLowercasedUserNames;
    }

    public Date getLastUpdateFrom() {
        return lastUpdateFrom;
    }

    public void setLastUpdateFrom(Date lastUpdateFrom) {
        this.lastUpdateFrom = lastUpdateFrom;
    }

    public Date getLastUpdateTo() {
        return lastUpdateTo;
    }

    public void setLastUpdateTo(Date lastUpdateTo) {
        this.lastUpdateTo = lastUpdateTo;
    }

    public boolean isStrictTagNameMode() {
        return strictTagNameMode;
    }

    public void setStrictTagNameMode(boolean strictTagNameMode) {
        this.strictTagNameMode = strictTagNameMode;
    }

    public boolean isStrictRegionNameMode() {
        return strictRegionNameMode;
    }

    public void setStrictRegionNameMode(boolean strictRegionNameMode) {
        this.strictRegionNameMode = strictRegionNameMode;
    }
}
