/*
 * Imports function definitions one at a time or in batches, and marks chosen functions for
 * deletion, reporting each outcome as a FunctionImportResult. A single import may first run
 * FunctionValidator with the given Configuration, then checks write access through FunctionManager
 * and saves. A failed validation, missing rights, a function attached to many profiles or a
 * runtime failure each becomes an ERROR result with a localized message instead of an exception.
 * Batch import builds one validator configuration and sends every function through the
 * single-function path, reporting progress before each. Deletion loads all function heads from the
 * parameterization service, picks them by code set and marks each one for deletion.
 */
package pl.dormezo.mpp.imports.function;

import static pl.dormezo.mpp.utils.Messages.message;
import static java.lang.String.join;
import static pl.dormezo.mpp.imports.GeneralImportStatus.ERROR;
import static pl.dormezo.mpp.imports.GeneralImportStatus.WARNING;
import static pl.dormezo.mpp.imports.ImportResult.ImportAction.IMPORT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.exception.ElementInManyProfilesException;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagAuthFacade;
import pl.dormezo.mpp.mp.service.tag.TagService;

/**
 * @see FunctionImportFacade
 */
@Service
public class FunctionImportFacadeImpl implements FunctionImportFacade {

    /**
     * Logs import steps at debug level and failures at error level.
     */
    private static final Logger log = LoggerFactory.getLogger(FunctionImportFacadeImpl.class);

    private final RegionService regionService;

    private final TagService tagService;

    private final FunctionManager functionManager;

    private final TagAuthFacade tagAuthFacade;

    /**
     * Source of the function heads that deletion filters by code.
     */
    private final ParameterizationService<FunctionDto> functionService;


    @Override
    public FunctionImportResult importFunction(FunctionDto function, String currentProfileCode) {
        // Runs all four validations (code, tags, region, arguments) before saving.
        return importFunction(function, new FunctionValidator.Configuration().withAllValidations(), currentProfileCode);
    }


    @Override
    public FunctionImportResult importFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration, String currentProfileCode) {
        log.debug("importing function:{} with the following validations: {}", function.getCode(), validatorConfiguration);
        log.trace("function details:{}", function);
        // A Configuration with no flag set skips validation entirely, which is how batch import
        // without validation reaches the save step directly.
        if (validatorConfiguration.hasValidations()) {
            log.debug("validating function:{}", function.getCode());
            ValidationResult validationResult = validateFunction(function, validatorConfiguration, currentProfileCode);
            // An invalid function stops here, so no write-access check or save is attempted.
            if (!validationResult.isValid()) {
                return createValidationErrorImportResult(function, validationResult);
            }
        }
        // Only the rights check and the save are guarded; a RuntimeException thrown during
        // validation is not caught and reaches the caller.
        try {
            // Without write access the function is not saved, and the result lists the rights the
            // user lacks.
            if (functionManager.isWriteAccess(function)) {
                return saveFunction(function, currentProfileCode);
            } else {
                return createMissingRightsImportResult(function);
            }
        } catch (RuntimeException e) {
            log.error("failed to import function: " + function, e);
            return new FunctionImportResult(ERROR, IMPORT,
                    createIdentifier(function),
                    message("parametrization.functions.import.failed"));
        }
    }


    private ValidationResult validateFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration, String currentProfileCode) {
        // A new validator is built per call because it binds the profile code used for region
        // lookup.
        FunctionValidator validator = new FunctionValidator(regionService, tagService, currentProfileCode);
        return validator.validate(function, validatorConfiguration);
    }


    private FunctionImportResult createValidationErrorImportResult(FunctionDto function, ValidationResult validationResult) {
        // ERROR and INFO messages are joined with newlines and trimmed; since FunctionValidator
        // keeps only non-INFO messages, this is normally the list of failed checks.
        String errorMessage = validationResult.getMessage(EnumSet.of(ValidationMessageType.ERROR, ValidationMessageType.INFO), "\n").trim();
        log.debug("returning validation error:{} for function:{}", errorMessage, function.getCode());
        return new FunctionImportResult(ERROR, IMPORT, createIdentifier(function), errorMessage);
    }


    /**
     * Saves through FunctionManager and maps its outcome: many-profiles conflict gives ERROR, a
     * SKIP outcome gives SKIP with a skip message, and anything else gives OK or WARNING depending
     * on the body.
     */
    private FunctionImportResult saveFunction(FunctionDto functionDto, String currentProfileCode) {
        FunctionIdentifier funIdentifier = createIdentifier(functionDto);
        // The fully qualified name keeps the manager's ImportResult apart from the imported
        // pl.dormezo.mpp.imports.ImportResult used for the action type.
        pl.dormezo.mpp.mp.service.ImportResult result;
        try {
            result = functionManager.importFunction(functionDto, currentProfileCode);
        } catch (ElementInManyProfilesException e) {
            log.error("Attempt to attach Oblevik function to more than 1 profile", e);
            // The message gets the conflicting code and the profiles joined with ", ", for example
            // "P1, P2".
            String message = message("parametrization.functions.import.manyProfiles", new Object[]{e.getCode(), join(", ", e.getProfiles())});
            return new FunctionImportResult(ERROR, IMPORT, funIdentifier, message);
        }
        if (result == pl.dormezo.mpp.mp.service.ImportResult.SKIP) {
            log.debug("function [{}] skipped", functionDto.getCode());
            String msg = message("import.progressWindow.elementWasSkipped");
            return new FunctionImportResult(GeneralImportStatus.SKIP, IMPORT, funIdentifier, msg);
        }

        log.debug("function [{}] imported: Import status: [{}]", functionDto.getCode(), result);
        return checkFunctionBodyAndCreateImportResult(functionDto, funIdentifier);
    }


    /**
     * A blank body (null, empty or whitespace only, as StringUtils.isBlank judges) does not undo
     * the save; the function stays imported and the result is a WARNING. getImpl() must not be
     * null here.
     */
    private FunctionImportResult checkFunctionBodyAndCreateImportResult(FunctionDto functionDto, FunctionIdentifier funIdentifier) {
        if (StringUtils.isBlank(functionDto.getImpl().getBody())) {
            return new FunctionImportResult(WARNING, IMPORT, funIdentifier,
                    message("parametrization.functions.import.empty.body"));
        } else {
            return new FunctionImportResult(GeneralImportStatus.OK, IMPORT, funIdentifier);
        }
    }


    private FunctionImportResult createMissingRightsImportResult(FunctionDto function) {
        // TagAuthFacade names the rights the current user lacks for this function, so the error
        // tells them what to request.
        Set<String> missingRightsNames = tagAuthFacade.getUserMissingRightsToModifyFunction(function);
        log.debug("missing rights:{} for import function:{}", missingRightsNames, function.getCode());
        return new FunctionImportResult(ERROR, IMPORT, createIdentifier(function),
                getMissingRightsErrorMessage(function, missingRightsNames));
    }


    private String getMissingRightsErrorMessage(FunctionDto function, Set<String> missingRightsNames) {
        // Arrays.toString renders the rights as "[a, b]" inside the message, after the function
        // code.
        return message("parametrization.functions.import.noRights", new Object[]{function.getCode(), Arrays.toString(missingRightsNames.toArray())});
    }


    @Override
    public Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, String currentProfileCode) {
        // Validation is on by default for batch imports.
        return importFunctions(functions, true, currentProfileCode);
    }


    @Override
    public Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, boolean validateFunction, String currentProfileCode) {
        // Uses a FakeProgressListener so callers that track no progress can use the batch import.
        return importFunctions(functions, validateFunction, new FakeProgressListener(), currentProfileCode);
    }


    @Override
    public Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions,
                                                            boolean validateFunction,
                                                            ProgressListener progressListener,
                                                            String currentProfileCode) {
        // The count presizes the result list and is passed as the total on every progress call.
        int functionsToImportCount = functions.size();
        log.debug("importing {} functions, validation:{}", functionsToImportCount, validateFunction);
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<FunctionImportResult> importResults = new ArrayList<>(functionsToImportCount);
        // A fresh Configuration has all flags false; when validateFunction is false it stays
        // empty, so hasValidations() is false and each function skips validation.
        // withAllValidations() changes this instance, so its return value need not be kept.
        FunctionValidator.Configuration validatorConfiguration = new FunctionValidator.Configuration();
        if (validateFunction) {
            validatorConfiguration.withAllValidations();
        }
        for (FunctionDto function : functions) {
            // Progress is reported before each import, with the function code and the total count.
            progressListener.nextFile(function.getCode(), functionsToImportCount);
            // Results keep the iteration order of the input collection, one per function.
            importResults.add(importFunction(function, validatorConfiguration, currentProfileCode));
        }
        watch.stop();
        log.debug("importing {} functions finished, executionTime:{}", functionsToImportCount, watch.getTotalTimeSeconds());
        return importResults;
    }


    @Override
    public Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes) {
        return deleteFunctions(functionCodes, deleteGivenCodes, new FakeProgressListener());
    }


    @Override
    public Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes, ProgressListener progressListener) {
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<FunctionImportResult> deleteResults = new ArrayList<>();
        // The candidates are collected into a list first, so their count is known for progress
        // reporting.
        Collection<FunctionDto> functionsToDelete = getFunctionsToDelete(functionCodes, deleteGivenCodes);
        for (FunctionDto function : functionsToDelete) {
            progressListener.nextFile(function.getCode(), functionsToDelete.size());
            deleteResults.add(deleteFunction(function));
        }
        watch.stop();
        log.debug("deleting functions finished, executionTime:{}", watch.getTotalTimeSeconds());
        return deleteResults;
    }


    /**
     * Filters every head returned by the parameterization service by code membership; only
     * functions known to that service can be deleted.
     */
    private Collection<FunctionDto> getFunctionsToDelete(Set<String> functionCodes, boolean deleteGivenCodes) {
        return functionService.getAllHeads(false)
                .filter(function -> isFunctionToDelete(functionCodes, deleteGivenCodes, function.getCode()))
                .collect(Collectors.toList());
    }


    private boolean isFunctionToDelete(Set<String> functionCodes, boolean deleteGivenCodes, String functionCode) {
        // Example: with codes {A, B} and deleteGivenCodes true only A and B are chosen; with false
        // every function except A and B is chosen. An empty set with false chooses all functions,
        // and with true none.
        return deleteGivenCodes == functionCodes.contains(functionCode);
    }


    /**
     * Marks the function for deletion by id instead of removing it at once; a RuntimeException
     * becomes an ERROR removal result carrying the exception message.
     */
    private FunctionImportResult deleteFunction(FunctionDto function) {
        log.debug("deleting function:{}, region:{}", function.getCode(), function.getRegionString());
        try {
            functionManager.markFunctionToDelete(function.getId());
            log.debug("function:{}, region:{} marked to delete", function.getCode(), function.getRegionString());
            return new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.REMOVAL, createIdentifier(function));
        } catch (RuntimeException e) {
            log.error("", e);
            return new FunctionImportResult(ERROR, ImportResult.ImportAction.REMOVAL,
                    createIdentifier(function), e.getMessage());
        }
    }


    /**
     * Without a region the identifier holds only the code; otherwise it also carries the region's
     * profile code, the region code and the region version number.
     */
    private FunctionIdentifier createIdentifier(FunctionDto function) {
        RegionDto region = function.getRegion();
        if (region == null) {
            return new FunctionIdentifier(function.getCode());
        }
        return new FunctionIdentifier(function.getCode(), region.getProfileCode(), region.getCode(), function.getRegionVersionNumber());
    }


    public FunctionImportFacadeImpl(RegionService regionService, TagService tagService, FunctionManager functionManager, TagAuthFacade tagAuthFacade, ParameterizationService<FunctionDto> functionService) {
        this.regionService = regionService;
        this.tagService = tagService;
        this.functionManager = functionManager;
        this.tagAuthFacade = tagAuthFacade;
        this.functionService = functionService;
    }
}
