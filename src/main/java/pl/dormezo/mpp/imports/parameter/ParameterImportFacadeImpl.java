/*
 * Imports a single parameter together with its entries, and marks parameters of a profile for
 * deletion. Both public import methods end in one private importParameter. It optionally validates
 * the parameter, checks write access, and then either saves through ParameterManager or returns an
 * ERROR result listing validation messages or missing rights. The two import methods differ only
 * in the entries executor they pass on: one is taken from the configuration, the other is built
 * around rows already held in memory. Deletion first selects parameters from the profile's
 * parameter view inside a bound work session, then marks each one for deletion, reporting progress
 * and collecting one result per parameter.
 */
package pl.dormezo.mpp.imports.parameter;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.parameter.configuration.PreFetchedEntriesImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.PreFetchedParameterEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.ImportResult;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.tag.TagAuthFacade;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

/**
 * Implementation of the facade responsible for parameters import and removal.
 */
@Service
public class ParameterImportFacadeImpl implements ParameterImportFacade {
    private static final Logger log = LoggerFactory.getLogger(ParameterImportFacadeImpl.class);

    private final ParameterManager parameterManager;
    /**
     * Used only to build the executor for pre-fetched entries.
     */
    private final ImportHelper importHelper;
    private final TagAuthFacade tagAuthFacade;
    private final ParameterValidator validator;
    /**
     * Wraps the read of the parameter view during deletion in a work session.
     */
    private final WorkSessionBinder bindHelperService;
    /**
     * Supplies the parameters visible in a profile, which is the pool deletion selects from.
     */
    private final PerspectiveProvider perspectiveProvider;
    private final DictionaryService dictionaryService;

    @Override
    public ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration, String currentProfileCode) {
        log.debug("enter importParameter, code={}", importConfiguration.getParameter());
        long t = System.currentTimeMillis();
        ParameterImportResult result = importParameter(importConfiguration, importConfiguration.getEntriesExecutor(), currentProfileCode);
        log.debug("leave importParameter, time={}, result={}", System.currentTimeMillis() - t, result);
        return result;
    }

    @Override
    public Set<Dictionary> findAllDictionaries() {
        return dictionaryService.findAllDictionaries();
    }

    @Override
    public ParameterImportResult importParameter(PreFetchedEntriesImportConfiguration importConfiguration, String currentProfileCode) {
        ParameterDto parameter = importConfiguration.getParameter();
        Collection<String[]> entries = importConfiguration.getEntries();
        log.debug("importing parameter:{} with {} entries", parameter, entries);
        log.trace("entries:{}", entries);
        Set<Dictionary> dictionaries = dictionaryService.findAllDictionaries();
        return importParameter(importConfiguration,
                new PreFetchedParameterEntriesImportExecutor(importHelper, entries, importConfiguration.getProgressListener(), dictionaries),
                currentProfileCode);
    }

    /**
     * Imports parameter with validation and rights check.
     *
     * @param importConfiguration  import configuration
     * @param entriesExecutor      parameter entries import executor
     * @param currentProfileCode   currently selected profile
     * @return parameter import result
     */
    private ParameterImportResult importParameter(
            ImportConfiguration importConfiguration,
            ImportParameterEntriesExecutor entriesExecutor,
            String currentProfileCode
    ) {
        // Validation runs before the rights check, so an invalid parameter is reported with its
        // validation messages even when the user also lacks rights; the entries executor is used
        // only after both checks pass.
        ParameterDto parameter = importConfiguration.getParameter();
        // When validation is switched off in the configuration, the parameter goes straight to the
        // rights check.
        if (importConfiguration.isValidateParameter()) {
            log.debug("validating parameter:{}", parameter.getCode());
            ValidationResult validationResult = validator.validate(parameter);
            log.debug("validation result:{}", validationResult);
            if (validationResult.isNotValid()) {
                return createValidationErrorImportResult(parameter, validationResult);
            }
        }
        // Without write access nothing is saved, and the result lists the missing rights instead.
        if (parameterManager.hasWriteAccess(parameter)) {
            return saveParameter(parameter, entriesExecutor, currentProfileCode);
        } else {
            return createMissingRightsImportResult(parameter);
        }
    }

    /**
     * Saves the parameter.
     *
     * @param parameter        parameter to save
     * @param entriesExecutor  parameter entries import executor
     * @param currentProfileCode   currently selected profile
     * @return import result
     */
    private ParameterImportResult saveParameter(ParameterDto parameter, ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode) {
        try {
            log.debug("importing parameter: {}", parameter);
            // The executor is handed to the manager, and its entries result is read only after
            // this call returns or throws.
            var result = parameterManager.importParameter(parameter, entriesExecutor, currentProfileCode);
            // A SKIP from the manager yields a SKIP result with a generic message and no entries
            // result attached.
            if (result == ImportResult.SKIP) {
                String msg = Messages.message("import.progressWindow.elementWasSkipped");
                return new ParameterImportResult(GeneralImportStatus.SKIP, createIdentifier(parameter), msg);
            }
            // OK is only the starting status: when the executor returns a result,
            // withEntriesImportResult replaces OK with the entries' status (for example WARNING
            // once any row failed) and may add the incomplete-import message.
            return new ParameterImportResult(GeneralImportStatus.OK, createIdentifier(parameter))
                    .withEntriesImportResult(entriesExecutor.getResult());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage())
                    .withEntriesImportResult(entriesExecutor.getResult());
        }
    }

    /**
     * Creates parameter import result with validation errors.
     *
     * @param parameter                  parameter to import
     * @param validationResult           results of the validation
     * @return parameter import result with the non-info validation messages
     */
    private ParameterImportResult createValidationErrorImportResult(ParameterDto parameter, ValidationResult validationResult) {
        // Joins every message whose type is not INFO, each followed by the platform line
        // separator. If every message is INFO, the result is still ERROR but with an empty
        // message.
        StringBuilder sb = new StringBuilder();
        for (ValidationResult.ValidationMessage validationMessage : validationResult.getMessages()) {
            if(validationMessage.getType() != ValidationMessageType.INFO) {
                sb.append(validationMessage.getMessage()).append(System.lineSeparator());
            }
        }
        log.debug("returning validation error:{} for parameter:{}", sb, parameter.getCode());
        return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), sb.toString());
    }

    /**
     * Creates parameter import result with missing rights.
     *
     * @param parameter parameter to import
     * @return parameter import result with records on missing rights
     */
    private ParameterImportResult createMissingRightsImportResult(ParameterDto parameter) {
        // The missing right names are rendered as a bracketed list by Arrays.toString, for example
        // [A, B], and passed with the parameter code into the localized message.
        Set<String> missingRightsNames = tagAuthFacade.getUserMissingRightsToModifyParameter(parameter);
        log.debug("missing rights:{} for import parameter:{}", missingRightsNames, parameter.getCode());
        return new ParameterImportResult(
                GeneralImportStatus.ERROR,
                createIdentifier(parameter),
                Messages.message("parametrization.functions.import.noRights",
                        new Object[]{parameter.getCode(), Arrays.toString(missingRightsNames.toArray())}));
    }

    @Override
    public Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes, String currentProfileCode) {
        // Supplies a FakeProgressListener so that callers without progress reporting go through
        // the same path.
        return deleteParameters(parameterCodes, deleteGivenCodes, new FakeProgressListener(), currentProfileCode);
    }

    @LogExecutionTime
    @Override
    public Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes,
                                                               ProgressListener progressListener, String currentProfileCode) {
        Collection<ParameterRemovalResult> deleteResults = new ArrayList<>();

        // The selection is fully collected before any deletion starts, so marking parameters
        // cannot change which ones are picked, and the total passed to the listener stays fixed.
        Collection<ParameterDto> paramsToDelete = getParamsToDelete(parameterCodes, deleteGivenCodes, currentProfileCode);

        paramsToDelete.forEach(parameter -> {
            // Progress is reported before each deletion, with the total count as the second
            // argument.
            progressListener.nextFile(parameter.getCode(), paramsToDelete.size());
            // A failed deletion does not stop the loop; it adds an ERROR entry and the remaining
            // parameters are still processed.
            deleteResults.add(deleteParameter(parameter, currentProfileCode));
        });
        log.debug("deleting functions finished");
        return deleteResults;
    }

    private Collection<ParameterDto> getParamsToDelete(Set<String> parameterCodes, boolean deleteGivenCodes, String currentProfileCode) {
        // Reads the profile's parameter view inside a bound work session and filters it there, so
        // only parameters present in that view can be selected. Codes in the set that the view
        // lacks are ignored.
        return bindHelperService.computeWithBoundSession(false, () ->
                perspectiveProvider
                        .getParameterView(currentProfileCode)
                        .stream()
                        .filter(paramDto -> isParamToDelete(parameterCodes, deleteGivenCodes, paramDto.getCode()))
                        .collect(Collectors.toList()));
    }

    private boolean isParamToDelete(Set<String> functionCodes, boolean deleteGivenCodes, String functionCode) {
        // deleteGivenCodes chooses the mode: true keeps exactly the listed codes, false keeps
        // everything except them. For example, with codes {A} and a view holding A and B, true
        // selects A and false selects B. An empty set with false selects every parameter in the
        // view.
        return deleteGivenCodes == functionCodes.contains(functionCode);
    }

    private ParameterRemovalResult deleteParameter(ParameterDto parameter, String currentProfileCode) {
        log.debug("deleting parameter:{}, region:{}", parameter.getCode(), parameter.getRegionString());
        try {
            // Only marks the parameter for deletion by its id within the profile. A
            // RuntimeException becomes an ERROR result carrying its message.
            parameterManager.markParameterToDelete(parameter.getId(), currentProfileCode);
            log.debug("parameter:{}, region:{} marked to delete", parameter.getCode(), parameter.getRegionString());
            return new ParameterRemovalResult(GeneralImportStatus.OK, createIdentifier(parameter));
        } catch (RuntimeException e) {
            log.error("", e);
            return new ParameterRemovalResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage());
        }
    }

    /**
     * Copies the code, profile, region code and region version number into the identifier that
     * every result from this class carries.
     */
    private ParameterIdentifier createIdentifier(ParameterDto parameter) {
        return new ParameterIdentifier(
                parameter.getCode(),
                parameter.getProfileCode(),
                parameter.getRegionCode(),
                parameter.getRegionVersionNumber()
        );
    }

    /**
     * Spring injects all seven collaborators through this single constructor.
     */
    public ParameterImportFacadeImpl(ParameterManager parameterManager,
                                     ImportHelper importHelper,
                                     TagAuthFacade tagAuthFacade,
                                     ParameterValidator validator,
                                     WorkSessionBinder bindHelperService,
                                     PerspectiveProvider perspectiveProvider,
                                     DictionaryService dictionaryService) {
        this.parameterManager = parameterManager;
        this.importHelper = importHelper;
        this.tagAuthFacade = tagAuthFacade;
        this.validator = validator;
        this.bindHelperService = bindHelperService;
        this.perspectiveProvider = perspectiveProvider;
        this.dictionaryService = dictionaryService;
    }
}
