/*
 * Builds a one-line text summary of a ParameterDto. It starts with P#id and a bracketed list of
 * the code, input and output level counts, last update, session id and the nullable, cacheable and
 * head flags. Optional parts follow for slave, archived, distinct, external source and region
 * version. When full is set, the input levels, output levels and categories are also appended
 * through Printer before the closing bracket. The class offers only static methods and its
 * constructor throws.
 */
package pl.dormezo.mpp.mp.api.dto.util;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.helper.SqlUtil;

import org.apache.commons.collections4.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.utils.DateUtil;

public final class PrettyPrinter {

    public static String print(ParameterDto dto, boolean full) {
        StringBuilder sb = new StringBuilder(256);

        sb.append("P#").append(dto.getId());
        sb.append('[')
                .append(dto.getCode());
        // Both level lists are dereferenced directly, so they must be non-null here, whereas
        // extraInfo also tolerates null.
        sb.append(", in=").append(dto.getInputLevels().size());
        sb.append(", out=").append(dto.getOutputLevels().size());
        sb.append(", last=").append(DateUtil.printTimestamp(dto.getLastUpdate()));
        sb.append(", sid=").append(dto.getSessionId());
        sb.append(", ").append(dto.isNullable() ? "nullable" : "notnull");
        sb.append(", ").append(dto.isCacheable() ? "cacheable" : "not cached");
        sb.append(", ").append(dto.isHead() ? "head" : "session");
        if (dto.isSlave()) {
            sb.append(", masterName=").append(dto.getMasterName());
        }
        if (dto.isArchive()) {
            sb.append(", archived");
        }
        if (dto.isDistinct()) {
            sb.append(", distinct");
        }
        if (dto.isExternalSource()) {
            externalSourceDetails(dto, sb);
        }
        // The region code falls back to "?" when a version is set but no region is attached. For
        // example, region code R1 with version number 3 gives ", ver=R1/3".
        if (dto.getRegionVersion() != null) {
            RegionDto region = dto.getRegion();
            sb.append(", ver=").append(region != null ? region.getCode() : "?").append('/').append(dto.getRegionVersion().getNumber());
        }
        if (full) {
            extraInfo(dto, sb);
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * The refresh period is printed only when auto refresh is on, and both queries are rendered
     * through SqlUtil.printInline.
     */
    private static void externalSourceDetails(ParameterDto dto, StringBuilder sb) {
        sb.append(", ext source:");
        sb.append(" [autoRefresh] = ").append(dto.isAutoRefresh());
        if (dto.isAutoRefresh()) {
            sb.append(", [autoRefreshPeriod] = ").append(dto.getAutoRefreshPeriod());
        }
        sb.append(", [externalDataSource] = ").append(dto.getExternalDataSource());
        sb.append(" [in-mem] = ").append(printSql(dto.getExternalInMemQuery()));
        sb.append(" [non-mem] = ").append(printSql(dto.getExternalNonMemQuery()));
    }

    /**
     * Each collection is printed only when it is non-empty, and CollectionUtils.isNotEmpty also
     * treats null as empty.
     */
    private static void extraInfo(ParameterDto dto, StringBuilder sb) {
        if (CollectionUtils.isNotEmpty(dto.getInputLevels())) {
            sb.append(Printer.print(dto.getInputLevels(), "input levels"));
        }

        if (CollectionUtils.isNotEmpty(dto.getOutputLevels())) {
            sb.append(Printer.print(dto.getOutputLevels(), "output levels"));
        }

        if (CollectionUtils.isNotEmpty(dto.getCategories())) {
            sb.append(Printer.print(dto.getCategories(), "categories"));
        }
    }

    private static String printSql(String sql) {
        return SqlUtil.printInline(sql);
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private PrettyPrinter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
