/*
 * Turns snapshot function models into FunctionDto objects with a factory built from the injected
 * services, then hands them to the function import facade as either a global function or a
 * region-specific function. Each public entry point has a shorter overload that starts from a
 * configuration with every validation on. The region path catches any exception from building the
 * DTO or from the import and turns it into an ERROR result with a localized message. The global
 * path has no such handling, so its failures reach the caller.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import pl.dormezo.mpp.utils.Messages;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.function.FunctionValidator;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

/**
 * Imports snapshot functions by building a DTO from the model and passing it to the import facade.
 * Region validation is always excluded from the validator configuration.
 */
@Service
class SnapshotImportFunctionServiceImpl implements SnapshotImportFunctionService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportFunctionServiceImpl.class);

    private final FunctionImportFacade functionImportFacade;

    /**
     * Shared by both import paths, with or without region info, to turn a FunctionModel into the
     * FunctionDto the facade expects.
     */
    private FunctionModelFactory functionFactory;

    @Autowired
    SnapshotImportFunctionServiceImpl(FunctionImportFacade functionImportFacade,
                                      RegionService regionService,
                                      TagService tagService,
                                      ImportTagUtils importTagUtils) {
        this.functionImportFacade = functionImportFacade;
        // The factory is built here from the injected services rather than injected itself, so
        // replacing it needs a constructor change or reflection.
        this.functionFactory = new FunctionModelFactory(regionService, tagService, importTagUtils);
    }

    @Override
    public FunctionImportResult importGlobalFunction(FunctionModel function, String currentProfileCode) {
        // The full configuration passed here still loses its region validation in the overload it
        // delegates to.
        return importGlobalFunction(function, currentProfileCode, new FunctionValidator.Configuration().withAllValidations());
    }

    @Override
    public FunctionImportResult importGlobalFunction(FunctionModel function, String currentProfileCode, FunctionValidator.Configuration validatorConfiguration) {
        // A null function fails here with a NullPointerException, and the caller gets it rather
        // than an ERROR result.
        log.debug("importing global function:{}", function.getCode());
        // There is no try block, so an exception from the factory or the facade propagates to the
        // caller, unlike in importRegionParamDefinition.
        return functionImportFacade.importFunction(functionFactory.create(function), validatorConfiguration.exceptRegion(), currentProfileCode);
    }

    @Override
    public FunctionImportResult importRegionParamDefinition(@NotNull ParFunRegionInfoModel regionInfo, FunctionModel function, @NotNull String currentProfileCode) {
        return importRegionParamDefinition(regionInfo, function, currentProfileCode, new FunctionValidator.Configuration().withAllValidations());
    }

    @Override
    public FunctionImportResult importRegionParamDefinition(@NotNull ParFunRegionInfoModel regionInfo, FunctionModel function, @NotNull String currentProfileCode, FunctionValidator.Configuration validatorConfiguration) {
        // The log call sits outside the try, so a null function throws here instead of being
        // reported as an ERROR result.
        log.debug("importing function:{} with region:{}", function.getCode(), regionInfo);
        try {
            // Either this call or the import below may throw. The catch handles both the same way,
            // so the region-specific error messages apply no matter which step failed.
            FunctionDto dto = functionFactory.create(function, regionInfo);
            return functionImportFacade.importFunction(dto, validatorConfiguration.exceptRegion(), currentProfileCode);
        } catch (Exception e) {
            // Catching Exception means even unexpected runtime failures come back as an ERROR
            // result rather than propagating.
            return getFunctionExceptionResult(function, regionInfo, e);
        }
    }

    /**
     * Picks the message key from the exception's class. Each message names the function code and
     * the region code, with the profile code, the version number or both added as the case needs.
     */
    private FunctionImportResult getFunctionExceptionResult(FunctionModel function, ParFunRegionInfoModel regionInfo, Exception e) {
        // The full stack trace is logged here because the returned result carries only the
        // localized message.
        log.error("Error creating function", e);
        String message;
        // Exact class comparison: subclasses of these exceptions fall through to the generic
        // saving-error message.
        if (e.getClass() == RegionNotFoundException.class) {
            message = Messages.message("parametrization.functions.import.regionProfileNotFound", new Object[]{function.getCode(), regionInfo.getProfileCode(), regionInfo.getRegionCode()});
        } else if (e.getClass() == RegionVersionNotFoundException.class) {
            message = Messages.message("parametrization.functions.import.versionNotFound", new Object[]{function.getCode(), regionInfo.getVersionNumber(), regionInfo.getRegionCode()});
        } else {
            // Any other failure uses the generic saving-error key, which lists profile, region and
            // version together.
            message = Messages.message("parametrization.function.import.saving.error.create", new Object[]{function.getCode(), regionInfo.getProfileCode(), regionInfo.getRegionCode(), regionInfo.getVersionNumber()});
        }
        // The identifier carries the region info, so the error is reported against that region's
        // copy of the function.
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT, new FunctionIdentifier(function.getCode(), regionInfo), message, function.getLogLevel());
    }
}
