/*
 * Declares the operations the parameter snapshot import needs: importing one parameter from a
 * prepared configuration under a profile, converting a parsed ParameterModel to a ParameterDto for
 * a region, exposing an ImportHelper, and checking whether an external source code exists.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import pl.dormezo.mpp.snapshot.model.ParameterModel;

import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

public interface SnapshotImportParamService {

    ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration,
                                          String currentProfileCode);

    ParameterDto convertParameterModelToDto(ParameterModel parameter, ParFunRegionInfoModel regionInfo);

    ImportHelper getImportHelper();

    boolean doesExternalSourceExist(String externalSourceCode);
}
