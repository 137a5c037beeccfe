/*
 * Decides whether a ParameterDto passes a set of criteria and supplies the comparator used to
 * order parameters. The builder-style with... methods fill the criteria: code fragments and level
 * codes are held here, the others in the inherited filter state. accept runs the checks in a fixed
 * order and stops at the first failure: code fragments, levels, tags, regions, then an explicit
 * code list. A null code-fragment or level criterion is simply skipped.
 */
package pl.dormezo.mpp.mp.dao.filter;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

public class ParamFilter extends AbstractFilter {

    /**
     * Null means no code search. Only the String constructor sets it, through the inherited
     * getTokens.
     */
    private final Token[] lowercasedCodeFragments;
    /**
     * Level criteria are stored after passing through the inherited lowercase helper. Null means
     * the criterion is not set.
     */
    private Set<String> plusLowercasedLevelCodes;
    private Set<String> minusLowercasedLevelCodes;
    /**
     * The default ordering is by lowercased code. setComparator can replace it.
     */
    private Comparator<ParameterDto> comparator = new ParameterByCodeComparator();

    public ParamFilter() {
        this.lowercasedCodeFragments = null;
    }

    public ParamFilter(String code) {
        this.lowercasedCodeFragments = getTokens(code);
    }

    ParamFilter withLevelCodes(String... levelCodes) {
        // Duplicate codes collapse in the set. Each call assigns a new set, so it replaces an
        // earlier level criterion rather than adding to it.
        setPlusLevelCodes(Sets.newHashSet(levelCodes));
        return this;
    }

    ParamFilter withoutLevelCodes(String... levelCodes) {
        setMinusLevelCodes(Sets.newHashSet(levelCodes));
        return this;
    }

    public ParamFilter withCategories(String... catCodes) {
        sePlusTags(Sets.newHashSet(catCodes));
        return this;
    }

    ParamFilter withoutCategories(String... catCodes) {
        setMinusTags(Sets.newHashSet(catCodes));
        return this;
    }

    public ParamFilter withLastUpdateFrom(Date lastUpdateFrom) {
        setLastUpdateFrom(lastUpdateFrom);
        return this;
    }

    public ParamFilter withLastUpdateTo(Date lastUpdateTo) {
        setLastUpdateTo(lastUpdateTo);
        return this;
    }

    public ParamFilter withUsers(String... users) {
        setPlusUserNames(Sets.newHashSet(users));
        return this;
    }

    public ParamFilter withUser(String user) {
        // Single-user shorthand that builds a one-element set through withUsers.
        return withUsers(user);
    }

    public ParamFilter withoutUsers(String... user) {
        setMinusUserNames(Sets.newHashSet(user));
        return this;
    }

    public ParamFilter withoutUser(String user) {
        return withoutUsers(user);
    }

    ParamFilter withStrictCategoryNames() {
        setStrictTagNameMode(true);
        return this;
    }

    public Comparator<ParameterDto> getParameterCodeComparator() {
        return this.comparator;
    }

    public void setComparator(Comparator<ParameterDto> comparator) {
        this.comparator = comparator;
    }

    public boolean accept(ParameterDto parameterDto) {

        //if filter by name and parameter does not match return false value
        if (checkBySnippedOfCode(parameterDto)) {
            // Reached when code fragments are set and the parameter's lowercased code does not
            // match them.
            return false;
        }

        //check levels
        if (!checkLevels(parameterDto)) {
            return false;
        }

        //check tags
        if (!checkTags(parameterDto)) {
            return false;
        }

        //check regions versions
        if (!checkRegions(parameterDto)) {
            return false;
        }

        // accept all elements from given file
        if (checkFullNameLoadedFromFile()) {
            // When an explicit code list is present it decides the outcome. A parameter that
            // passed every earlier check is accepted only if its raw code, not the lowercased one,
            // is an exact member of the list.
            return plusCodes.contains(parameterDto.getCode());
        }

        return true;
    }

    private boolean checkBySnippedOfCode(ParameterDto p) {
        // With no fragments this is false, so the code check never rejects anything.
        return lowercasedCodeFragments != null && !acceptCode(p);
    }

    private boolean checkLevels(ParameterDto parameterDto) {
        if (this.plusLowercasedLevelCodes != null) {
            // Every plus code must be found (AND). For example, {"a", "b"} rejects a parameter
            // whose levels match only "a".
            for (final String levelCode : this.plusLowercasedLevelCodes) {
                if (!hasLevelWithCode(parameterDto, levelCode)) {
                    return false;
                }
            }
        }
        if (this.minusLowercasedLevelCodes != null) {
            // A single minus match anywhere in the parameter's levels rejects it.
            for (final String levelCode : this.minusLowercasedLevelCodes) {
                if (hasLevelWithCode(parameterDto, levelCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkTags(ParameterDto parameterDto) {
        // Tags follow the same rule as levels: every plus tag must match, and any single minus tag
        // match rejects.
        if (plusLowercasedTags != null) {
            for (String tagCode : plusLowercasedTags) {
                if (!hasTagWithCode(parameterDto, tagCode)) {
                    return false;
                }
            }
        }
        if (minusLowercasedTags != null) {
            for (String tagCode : minusLowercasedTags) {
                if (hasTagWithCode(parameterDto, tagCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkRegions(ParameterDto parameterDto) {
        // Unlike levels and tags, plus regions combine with OR. With {"pl", "de"}, matching either
        // one is enough.
        if (plusLowercasedRegionVersions != null && !plusLowercasedRegionVersions.isEmpty()) {
            return plusLowercasedRegionVersions.stream().anyMatch(rvCode -> hasVersionWithSymbol(parameterDto, rvCode));
        } else if (minusLowercasedRegionVersions != null && !minusLowercasedRegionVersions.isEmpty()) {
            // The minus list is consulted only when the plus list is null or empty. If both are
            // set, the minus list is ignored.
            return minusLowercasedRegionVersions.stream().noneMatch(rvCode -> hasVersionWithSymbol(parameterDto, rvCode));
        }
        return true;
    }

    private boolean checkFullNameLoadedFromFile() {
        return plusCodes != null && !plusCodes.isEmpty();
    }

    private boolean hasLevelWithCode(ParameterDto p, String code) {
        for (InputLevelDto level : p.getInputLevels()) {
            // A level matches if the fragment occurs in its code, source or label. A null
            // attribute is skipped rather than failing the match.
            if (contains(level.getCode(), code) || contains(level.getSource(), code) || contains(level.getLabel(), code)) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(String str, String fragment) {
        return str != null && lowercase(str).contains(fragment);
    }

    private boolean hasTagWithCode(ParameterDto p, String code) {
        for (TagDto cat : p.getCategories()) {
            // Strict mode requires equality with the lowercased category name; otherwise a
            // substring is enough. For example, "price" matches a category "pricelist" only in
            // non-strict mode.
            if (strictTagNameMode ? lowercase(cat.getName()).equals(code) : lowercase(cat.getName()).contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasVersionWithSymbol(ParameterDto p, String code) {
        if (strictRegionNameMode) {
            // Strict mode compares the region code for equality; otherwise it searches the region
            // string for a substring. A null value on the chosen side never matches.
            return p.getRegionCode() != null && lowercase(p.getRegionCode()).equals(code);
        }
        return p.getRegionString() != null && lowercase(p.getRegionString()).contains(code);
    }

    private boolean acceptCode(ParameterDto p) {
        // Matches the parameter's lowercased code against the fragments using the inherited token
        // matcher.
        return acceptTokens(p.getCodeLowercase(), lowercasedCodeFragments);
    }

    public void setPlusLevelCodes(Set<String> plusLevelCodes) {
        this.plusLowercasedLevelCodes = lowercase(plusLevelCodes);
    }

    public void setMinusLevelCodes(Set<String> minusLevelCodes) {
        this.minusLowercasedLevelCodes = lowercase(minusLevelCodes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("ParamFilter[");
        // Each criterion is printed only when it is set, so the output shows just the active
        // parts.
        if (lowercasedCodeFragments != null) {
            sb.append("codes=").append(Arrays.toString(lowercasedCodeFragments));
        }
        appendIfNotEmpty(sb, "+levels", plusLowercasedLevelCodes);
        appendIfNotEmpty(sb, "-levels", minusLowercasedLevelCodes);
        appendIfNotEmpty(sb, "+regionVersions", plusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "-regionVersions", minusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "+tags", plusLowercasedTags);
        appendIfNotEmpty(sb, "-tags", minusLowercasedTags);
        appendIfNotEmpty(sb, "+usernames", plusLowercasedUserNames);
        appendIfNotEmpty(sb, "-usernames", minusLowercasedUserNames);
        appendIfNotEmpty(sb, "+codes", plusCodes);
        appendPublicationInterval(sb);
        sb.append(']');
        return sb.toString();
    }

    private final class ParameterByCodeComparator implements Comparator<ParameterDto> {
        @Override
        public int compare(ParameterDto o1, ParameterDto o2) {
            // Uses natural String order on the lowercased codes, so "a10" sorts before "a9".
            return o1.getCodeLowercase().compareTo(o2.getCodeLowercase());
        }
    }
}
