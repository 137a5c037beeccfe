/*
 * Declares the contract for importing a snapshot FunctionModel under a profile code, either
 * globally or tied to a region model, with each form also overloaded to take an explicit validator
 * configuration.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.function.FunctionValidator;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

/**
 * Imports a snapshot function either globally or bound to one region, and reports the outcome as a
 * result.
 */
public interface SnapshotImportFunctionService {
    FunctionImportResult importGlobalFunction(FunctionModel function, String currentProfileCode);

    FunctionImportResult importRegionParamDefinition(ParFunRegionInfoModel regionModel, FunctionModel function,
                                                     String currentProfileCode);

    /**
     * Takes the FunctionValidator configuration from the caller; the interface does not say which
     * configuration the two-argument form uses.
     */
    FunctionImportResult importGlobalFunction(FunctionModel function, String currentProfileCode, FunctionValidator.Configuration validatorConfiguration);

    /**
     * Region-bound counterpart of the overload above, also taking the caller's validator
     * configuration.
     */
    FunctionImportResult importRegionParamDefinition(ParFunRegionInfoModel regionModel, FunctionModel function,
                                                     String currentProfileCode, FunctionValidator.Configuration validatorConfiguration);
}
