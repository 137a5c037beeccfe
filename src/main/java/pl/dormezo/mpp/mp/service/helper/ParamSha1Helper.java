/*
 * Builds SHA-1 digests that describe a parameter's definition and its data rows.
 * serializeParamMetadata turns the parameter's fields, levels and categories into one
 * semicolon-separated string, and getHeaderSha1 hashes that string. getMatrixSha1 folds the
 * per-row digests from getRowSha1 into a single chain, and getSha1 combines the header and matrix
 * digests into the final value.
 */
package pl.dormezo.mpp.mp.service.helper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.utils.Sha1Encryption;

public abstract class ParamSha1Helper {

    private static final Logger log = LoggerFactory.getLogger(ParamSha1Helper.class);

    private static final String SEP = ";";

    private ParamSha1Helper() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Fields are appended in a fixed order, so equal metadata always gives the same string.
     * Commons-lang join writes null elements as empty strings, so a null label and an empty label
     * serialize the same way.
     */
    public static String serializeParamMetadata(ParameterDto p) {
        StringBuilder buf = new StringBuilder();

        write(buf, p.getCode(), p.getLabel(), p.getDescription(), p.isNullable(), p.isCacheable(), p.getSort());
        if (p.isSlave()) {
            write(buf, "slave", "master=" + p.getMasterName());
        }
        if (p.isDistinct()) {
            write(buf, "distinct");
        }
        if (p.isExternalSource()) {
            write(buf, "ext", "ext.inmem", p.getExternalInMemQuery(), "ext.nonmem", p.getExternalNonMemQuery(),
                    "datasource", p.getExternalDataSource());
        }
        if (p.isAutoRefresh()) {
            write(buf, "auto-refresh", p.getAutoRefreshPeriod());
        }
        for (InputLevelDto level : p.getInputLevels()) {
            write(buf, "IN",
                    level.getCode(), level.getLabel(), level.getType(), level.getMatcher(),
                    level.isReverseMatcher(), level.getLevelCreator(), level.getProperty(),
                    level.isUnion(), level.getForeignKey());
        }
        for (OutputLevelDto level : p.getOutputLevels()) {
            write(buf, "OUT", level.getCode(), level.getLabel(), level.getType(), level.isArray(),
                    level.isExternal(), level.getForeignKey());
        }
        // The TreeSet sorts category names and drops duplicates, so the order returned by
        // getCategories does not matter; categories B, A, B produce "CAT;A;CAT;B;".
        Set<String> catNames = new TreeSet<>();
        for (TagDto cat : p.getCategories()) {
            catNames.add(cat.getName());
        }
        for (String catName : catNames) {
            write(buf, "CAT", catName);
        }

        return buf.toString();
    }

    /**
     * The header digest always comes first in the concatenation, so swapping the two arguments
     * gives a different digest.
     */
    public static String getSha1(String headerSha1, String matrixSha1) {
        return Sha1Encryption.encode(headerSha1 + matrixSha1);
    }

    public static String getHeaderSha1(ParameterDto p) {
        String metadata = serializeParamMetadata(p);
        log.debug("serialized meta: {}", metadata);
        return Sha1Encryption.encode(metadata);
    }

    public static String getRowSha1(String[] cells) {
        try {
            return Sha1Encryption.encrypt(cells);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Calculates param matrix sha1. All row digests are sorted and concatenated
     * with current main matrix sha, hashed and replaces original main matrix sha1.
     *
     * @return matrix sha1
     */
    public static String getMatrixSha1(List<String> sha1Store) {
        // Sorting mutates the caller's list in place and makes the result independent of row
        // order. For ["b","a"], the first step hashes "a" to h1 and the second hashes h1+"b". An
        // empty list returns "".
        Collections.sort(sha1Store);
        String sha = "";
        for (String s : sha1Store) {
            sha = Sha1Encryption.encode(sha + s);
        }
        return sha;
    }

    /**
     * A separator is appended after every group so that consecutive groups stay apart; write(buf,
     * "distinct") appends "distinct;".
     */
    private static void write(StringBuilder buf, Object... elements) {
        buf.append(StringUtils.join(elements, SEP));
        buf.append(SEP);
    }
}
