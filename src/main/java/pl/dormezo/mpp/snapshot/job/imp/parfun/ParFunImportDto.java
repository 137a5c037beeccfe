/*
 * Holds, package-privately, the code of one element, its optional region info, and the files that
 * share its base name, keyed by extension. Equality and hash code use all three fields.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import java.nio.file.Path;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

@Getter(AccessLevel.PACKAGE)
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PACKAGE)
final class ParFunImportDto {
    private final String code;
    private final ParFunRegionInfoModel regionInfo;
    private final Map<String, Path> sameBaseNameByExtension;

    /**
     * Leaves the region null, which is the same form the importer's global postpone check passes
     * on.
     */
    ParFunImportDto(String code, Map<String, Path> sameBaseNameByExtension) {
        this(code, null, sameBaseNameByExtension);
    }
}
