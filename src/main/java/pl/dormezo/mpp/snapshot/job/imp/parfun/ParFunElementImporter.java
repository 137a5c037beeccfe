/*
 * Defines how a parameter or function element is imported from a group of files that share a base
 * name, given as a map from extension to path. The import is done either globally or for one
 * region, and each call returns an import result. Callers can first ask whether the import should
 * be postponed, and they can register named sets of values.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import javax.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

public interface ParFunElementImporter<T extends ImportResult> {
    // nazwa funkcji/parametru/polowy macierzy bez rozszerzenia
    T importGlobalElement(@NotNull String name, @NotNull Map<String, Path> sameBaseFilesByExtension, @NotNull String characteristicType);

    // nazwa funkcji/parametru/polowy macierzy bez rozszerzenia
    T importRegionParamElement(@NotNull String name, @NotNull ParFunRegionInfoModel regionInfoModel,
                               @NotNull Map<String, Path> sameBaseFilesByExtension, @NotNull String characteristicType);

    /**
     * The global variant passes a null region to the region-aware check, so implementations must
     * accept a null regionInfoModel.
     */
    default boolean shouldPostponeImport(@NotNull String code,
                                         @NotNull Map<String, Path> filesByExtension) {
        return shouldPostponeImport(code, null, filesByExtension);
    }

    boolean shouldPostponeImport(@NotNull String name,
                                 ParFunRegionInfoModel regionInfoModel,
                                 @NotNull Map<String, Path> sameBaseFilesByExtension);

    void addDictionary(String dictionaryName, Set<String> values);
}
