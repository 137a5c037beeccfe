/*
 * Contract for turning an extracted AI model parameter and its model source into an import result
 * for one profile, with every argument declared non-null.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

public interface ZipFileAiModelParameterService {
    ParameterImportResult importAiModelParameter(@NotNull ParameterDto parameter, @NotNull AiModelSourceDto aiModelSourceDto, @NotNull ParameterExcelData data, @NotNull IntegerProgressListener detailProgressListener, @NotNull String currentProfileCode);
}
