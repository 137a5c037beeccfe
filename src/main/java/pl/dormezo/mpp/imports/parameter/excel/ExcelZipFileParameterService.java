/*
 * Operations the zip importer needs: a check whether a master exists for a region version, and the
 * import of one parameter together with its verified Excel data.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

public interface ExcelZipFileParameterService {
	boolean existsMaster(@NotNull String masterName, RegionVersionDto regionVersion);

	ParameterImportResult importParameter(@NotNull ParameterDto parameter, @NotNull ParameterExcelData data, @NotNull IntegerProgressListener detailProgressListener, @NotNull String currentProfileCode);
}
