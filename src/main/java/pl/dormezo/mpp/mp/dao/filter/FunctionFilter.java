/*
 * Decides whether a function passes a set of search criteria, and carries a comparator and an
 * element type for callers that sort or classify the results. accept runs its checks in a fixed
 * order and returns false at the first one that fails: name tokens, type fragment, exact types,
 * tags, region versions, body fragment, and finally membership in the code set. A criterion is
 * skipped when its input was never given. The with methods set one criterion each and return this
 * for chaining, and user and tag lists go through the inherited lowercasing setters.
 */
package pl.dormezo.mpp.mp.dao.filter;

import com.google.common.collect.Sets;

import io.oblevik.runtime.helper.StrUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

public class FunctionFilter extends AbstractFilter {

    /**
     * Null means there is no name criterion. A blank code passed to the constructor gives an empty
     * array, which accepts every name.
     */
    private final Token[] lowercasedCodeFragments;
    private String lowercasedTypeFragments;
    private String lowercasedBodyFragments;
    /**
     * Orders by lowercase name unless replaced; accept does not use it.
     */
    private Comparator<FunctionDto> comparator = Comparator.comparing(FunctionDto::getNameLowercase);
    private MpElementType mpElementType = MpElementType.FUNCTION;

    public FunctionFilter() {
        lowercasedCodeFragments = null;
    }

    public FunctionFilter(String code) {
        lowercasedCodeFragments = getTokens(code);
    }

    public FunctionFilter(MpElementType mpElementType) {
        this.mpElementType = mpElementType;
        lowercasedCodeFragments = null;
    }

    public FunctionFilter withType(String type) {
        // A null type leaves the fragment null, which turns the type fragment check off.
        this.lowercasedTypeFragments = lowercase(type);
        return this;
    }

    public FunctionFilter withUsers(String... users) {
        this.setPlusUserNames(Sets.newHashSet(users));
        return this;
    }

    public FunctionFilter withUser(String user) {
        return withUsers(user);
    }

    public FunctionFilter withoutUsers(String... user) {
        this.setMinusUserNames(Sets.newHashSet(user));
        return this;
    }

    public FunctionFilter withoutUser(String user) {
        return withoutUsers(user);
    }

    public FunctionFilter withTags(String... tagCodes) {
        this.sePlusTags(Sets.newHashSet(tagCodes));
        return this;
    }

    FunctionFilter withoutTags(String... tagCodes) {
        this.setMinusTags(Sets.newHashSet(tagCodes));
        return this;
    }

    public FunctionFilter withLastUpdateFrom(Date lastUpdateFrom) {
        setLastUpdateFrom(lastUpdateFrom);
        return this;
    }

    public FunctionFilter withLastUpdateTo(Date lastUpdateTo) {
        setLastUpdateTo(lastUpdateTo);
        return this;
    }

    public FunctionFilter withBodyFragments(String body) {
        this.lowercasedBodyFragments = lowercase(body);
        return this;
    }

    public boolean accept(FunctionDto function) {
        // The check methods used with a bare if return true when the function must be rejected.
        // checkTags and checkRegions return true when the function passes, which is why those two
        // are negated.
        if (checkBySnippedOfCode(function)) return false;
        if (checkByFragmentOfType(function)) return false;
        if (checkByTypes(function)) return false;
        if (!checkTags(function)) return false;
        if (!checkRegions(function)) return false;
        if (checkFunctionBodyFragment(function)) return false;
        // A non-empty code set decides last: the function's code must be in it exactly, with no
        // lowercasing on either side.
        if (checkFullNameLoadedFromFile()) {
                return plusCodes.contains(function.getCode());
            }
        return true;
    }

    private boolean checkFullNameLoadedFromFile() {
        return plusCodes != null && !plusCodes.isEmpty();
    }

    private boolean checkFunctionBodyFragment(FunctionDto function) {
        return lowercasedBodyFragments != null && !acceptBody(function);
    }

    private boolean checkByFragmentOfType(FunctionDto function) {
        return lowercasedTypeFragments != null && !acceptFragmentType(function);
    }

    /**
     * A null or empty type set turns this check off; otherwise the function's lowercased type must
     * equal one of the entries.
     */
    private boolean checkByTypes(FunctionDto function) {
        return CollectionUtils.isNotEmpty(plusLowercasedTypes) && !acceptType(function);
    }

    private boolean checkBySnippedOfCode(FunctionDto function) {
        return lowercasedCodeFragments != null && !acceptCode(function);
    }

    /**
     * Every plus tag must match some category name, and no minus tag may match any. A null set
     * skips its half of the check, and an empty set simply has nothing to loop over.
     */
    private boolean checkTags(FunctionDto functionDto) {
        if (plusLowercasedTags != null) {
            for (String tagCode : plusLowercasedTags) {
                if (!hasTagWithCode(functionDto, tagCode)) {
                    return false;
                }
            }
        }
        if (minusLowercasedTags != null) {
            for (String tagCode : minusLowercasedTags) {
                if (hasTagWithCode(functionDto, tagCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkRegions(FunctionDto functionDto) {
        // The minus set is used only when the plus set is empty. For plus, at least one code must
        // be a substring of the region string; for minus, none may be. A function whose region
        // string is null matches no code, so it fails a plus filter and passes a minus filter.
        if (plusLowercasedRegionVersions != null && !plusLowercasedRegionVersions.isEmpty()) {
            return plusLowercasedRegionVersions.stream()
                    .anyMatch(rvCode -> hasVersionWithSymbol(functionDto, rvCode));
        } else if (minusLowercasedRegionVersions != null && !minusLowercasedRegionVersions.isEmpty()) {
            return minusLowercasedRegionVersions.stream()
                    .noneMatch(rvCode -> hasVersionWithSymbol(functionDto, rvCode));
        }
        return true;
    }

    private boolean acceptCode(FunctionDto f) {
        return acceptTokens(f.getNameLowercase(), lowercasedCodeFragments);
    }

    private boolean acceptFragmentType(FunctionDto f) {
        return lowercase(f.getType()).contains(lowercasedTypeFragments);
    }

    private boolean acceptType(FunctionDto f) {
        return plusLowercasedTypes.contains(f.getType().toLowerCase());
    }

    private boolean hasTagWithCode(FunctionDto f, String code) {
        for (TagDto tag : f.getCategories()) {

            String tagName = tag.getName();

            // Strict mode needs the whole lowercased category name to equal the code; otherwise a
            // substring is enough. For example, code "pri" matches category "Pricing" only when
            // strict mode is off.
            if (this.strictTagNameMode ? lowercase(tagName).equals(code) : lowercase(tagName).contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean acceptBody(FunctionDto f) {
        FunctionImplDto impl = f.getImpl();
        // If the lowercased body is null the check fails, so a body filter rejects that function.
        String functionBody = StrUtil.lowercase(impl.getBody());
        return functionBody != null && functionBody.contains(lowercasedBodyFragments);
    }

    private boolean hasVersionWithSymbol(FunctionDto f, String code) {
        String symbol = f.getRegionString();
        return symbol != null && lowercase(symbol).contains(code);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("FunctionFilter[");
        // Codes are printed first, with no leading space; each of the other parts starts with a
        // space.
        if (lowercasedCodeFragments != null) {
            sb.append("codes=").append(Arrays.toString(lowercasedCodeFragments));
        }

        appendIfNotEmpty(sb, "+tags", plusLowercasedTags);
        appendIfNotEmpty(sb, "-tags", minusLowercasedTags);
        appendIfNotEmpty(sb, "+regionVersions", plusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "-regionVersions", minusLowercasedRegionVersions);
        appendIfNotEmpty(sb, "+usernames", plusLowercasedUserNames);
        appendIfNotEmpty(sb, "-usernames", minusLowercasedUserNames);
        appendPublicationInterval(sb);

        sb.append(']');
        return sb.toString();
    }

    public void setComparator(final Comparator<FunctionDto> comparator) {
        this.comparator = comparator;
    }

    public Comparator<FunctionDto> getComparator() {
        return comparator;
    }

    public void setMpElementType(MpElementType mpElementType) {
        this.mpElementType = mpElementType;
    }

    public MpElementType getMpElementType() {
        return mpElementType;
    }
}
