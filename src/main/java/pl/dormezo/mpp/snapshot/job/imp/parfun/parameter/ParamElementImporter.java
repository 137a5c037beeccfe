/*
 * Imports one parameter element from a snapshot directory, global or regional, into a
 * ParameterImportResult. Each element arrives as a map from file extension to path, and only the
 * definition (.def) and matrix (.mat) keys count as known. The definition is parsed into a
 * ParameterModel and converted to a ParameterDto. The DTO then picks one of three routes: alias,
 * master with an external source, or master with a matrix. Each route ends in importParameter,
 * which flags any leftover files as a warning and sets the result path to the definition file.
 * Missing, orphaned or unparsable files become error results from ParameterImportResultsCreator
 * instead of exceptions. The dictionary map is shared by every matrix validator built afterwards.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.SnapshotExecutorUtil;
import pl.dormezo.mpp.imports.parameter.entry.executor.SnapshotParameterEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.snapshot.constants.FileExtension;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunElementImporter;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.util.MatrixEntryUtil;
import pl.dormezo.mpp.threadpool.OblevikThreadPool;
import pl.dormezo.mpp.utils.validation.ParameterEntryValidator;

public class ParamElementImporter implements ParFunElementImporter<ParameterImportResult> {

    private static final Logger log = LoggerFactory.getLogger(ParamElementImporter.class);

    /**
     * Keys of filesByExtension are compared with these two values, so the map's keys must use the
     * same form these calls produce.
     */
    private static final String PARAMETER_MATRIX_EXTENSION = FileExtension.getExtensionWithoutExtension(".mat");
    private static final String PARAMETER_DEFINITION_EXTENSION = FileExtension.getExtensionWithoutExtension(".def");

    private static final Collection<String> extensions = Collections.unmodifiableSet(Stream.of(PARAMETER_MATRIX_EXTENSION, PARAMETER_DEFINITION_EXTENSION).collect(Collectors.toSet()));
    /**
     * Keeps entries whose key is neither the matrix nor the definition extension. It is used for
     * matrix masters, where both files are expected.
     */
    private static final Predicate<Map.Entry<String, Path>> EXCEPT_PARAMETERS_FILE_FILTER = entry -> !extensions.contains(entry.getKey());
    /**
     * Keeps every entry except the definition file. It is used for aliases and external-source
     * masters, which have no matrix, so a .mat file there is reported as unexpected.
     */
    private static final Predicate<Map.Entry<String, Path>> EXCEPT_DEF_PARAMETER_FILE_FILTER = entry -> !PARAMETER_DEFINITION_EXTENSION.equals(entry.getKey());
    private static final String SEPARATOR = SnapshotPath.SEPARATOR.getPath();

    private final SnapshotImportParamService importParamService;
    private final MatrixEntryUtil entryUtil;
    private final ParameterImportResultsCreator resultsCreator;
    private final SnapshotFileHelper fileHelper;
    /**
     * Maps dictionary code to its allowed values. It is handed to each ParameterEntryValidator
     * created for a matrix import.
     */
    private final Map<String, Set<String>> dictionaries;
    private final OblevikThreadPool oblevikThreadPool;

    /**
     * The only non-final collaborator, so setConverter can swap the definition-file parser after
     * construction.
     */
    private SnapshotModelConverter<ParameterModel> converter;

    ParamElementImporter(SnapshotImportParamService importParamService, Set<Dictionary> dictionaries, OblevikThreadPool oblevikThreadPool) {
        this.importParamService = importParamService;
        // Collectors.toMap throws IllegalStateException when two dictionaries share a code, and
        // NullPointerException when a dictionary has null values.
        this.dictionaries = dictionaries
                .stream()
                .collect(Collectors.toMap(Dictionary::getCode, Dictionary::getValues));
        this.oblevikThreadPool = oblevikThreadPool;

        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);
        this.entryUtil = MatrixEntryUtil.createWithDefaultStringsToEscape();
        this.resultsCreator = new ParameterImportResultsCreator();
        this.fileHelper = new FileSystemSnapshotHelper();
    }

    @Override
    public void addDictionary(String dictionaryCode, Set<String> values) {
        // Replaces any earlier value set for the code, so later matrix validations see the new
        // set.
        dictionaries.remove(dictionaryCode);
        dictionaries.put(dictionaryCode, values);
    }

    public void setConverter(SnapshotModelConverter<ParameterModel> converter) {
        this.converter = converter;
    }

    @Override
    public ParameterImportResult importGlobalElement(String code, Map<String, Path> filesByExtension, String currentProfileCode) {
        // A null or empty map returns an empty-directory error whose path is rebuilt from the
        // code, because no file path is available.
        if (filesByExtension == null || filesByExtension.isEmpty()) {
            return getErrorResultWhenEmptyDirectory(new ParameterIdentifier(code));
        }
        try {
            if (filesByExtension.containsKey(PARAMETER_DEFINITION_EXTENSION)) {
                // A definition that converts to an empty Optional ends in a conversion-failed
                // result pointing at the .def file. A parsed one routes by isMaster: masters are
                // validated, while any other parameter is imported as an alias.
                return getParameterFromPath(filesByExtension.get(PARAMETER_DEFINITION_EXTENSION))
                        .map(parameterDto -> {
                            if (parameterDto.isMaster()) {
                                return validateAndImportMaster(new ParameterIdentifier(code), parameterDto, filesByExtension, currentProfileCode);
                            } else {
                                return importAlias(parameterDto, filesByExtension, currentProfileCode);
                            }
                        })
                        .orElseGet(() -> getConversionFailedResult(new ParameterIdentifier(code), getParameterPathDefinitionPath(filesByExtension)));
            } else {
                // With no definition file, the result depends only on which other files are
                // present.
                return getResultForOrphanedMatrixAndUnexpectedFiles(new ParameterIdentifier(code), filesByExtension);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return resultsCreator.getOverallErrorResult(new ParameterIdentifier(code), e.getMessage(), getPathFromIdentifier(new ParameterIdentifier(code)));
        }
    }

    @Override
    public ParameterImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension, String currentProfileCode) {
        // Mirrors importGlobalElement, but it passes regionInfo to the DTO conversion and the
        // identifier, and its conversion-failed branch calls resultsCreator directly without the
        // error log.
        if (filesByExtension == null || filesByExtension.isEmpty()) {
            return getErrorResultWhenEmptyDirectory(new ParameterIdentifier(code, regionInfo));
        }
        try {
            if (filesByExtension.containsKey(PARAMETER_DEFINITION_EXTENSION)) {
                return getParameterFromPath(filesByExtension.get(PARAMETER_DEFINITION_EXTENSION), regionInfo)
                        .map(parameterDto -> {
                            if (parameterDto.isMaster()) {
                                return validateAndImportMaster(new ParameterIdentifier(code, regionInfo), parameterDto, filesByExtension, currentProfileCode);
                            } else {
                                return importAlias(parameterDto, filesByExtension, currentProfileCode);
                            }
                        }).orElseGet(() -> resultsCreator.getConversionFailedResult(new ParameterIdentifier(code, regionInfo), getParameterPathDefinitionPath(filesByExtension)));
            } else {
                return getResultForOrphanedMatrixAndUnexpectedFiles(new ParameterIdentifier(code, regionInfo), filesByExtension);
            }
        } catch (RegionVersionNotFoundException e) {
            log.error(e.getMessage(), e);
            return resultsCreator.getErrorResultWhenRegionVersionNotFound(code, e, getParameterPathDefinitionPath(filesByExtension));
        } catch (RegionNotFoundException e) {
            log.error(e.getMessage(), e);
            return resultsCreator.getErrorResultWhenRegionNotFound(code, e, getParameterPathDefinitionPath(filesByExtension));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return resultsCreator.getOverallErrorResult(new ParameterIdentifier(code, regionInfo), e.getMessage(), getPathFromIdentifier(new ParameterIdentifier(code, regionInfo)));
        }
    }

    private ParameterImportResult getErrorResultWhenEmptyDirectory(ParameterIdentifier identifier) {
        String path = getPathFromIdentifier(identifier);
        log.error("directory is empty :{}", path);
        return resultsCreator.getErrorResultWhenEmptyDirectory(identifier, path);
    }

    private ParameterImportResult getConversionFailedResult(ParameterIdentifier identifier, String path) {
        log.error("parameter: {} file  conversion failed, file path: {}",identifier,path);
        return resultsCreator.getConversionFailedResult(identifier, path);
    }

    /**
     * Example: {mat: p/x.mat} alone gives an orphaned-matrix result. Adding any other key, such as
     * a misnamed definition file, gives an invalid-definition-extension result located at the
     * matrix's parent directory. With no .mat key, every file is reported as unexpected.
     */
    private ParameterImportResult getResultForOrphanedMatrixAndUnexpectedFiles(ParameterIdentifier identifier, Map<String, Path> filesByExtension) {
        if (filesByExtension.containsKey(PARAMETER_MATRIX_EXTENSION)) {
            Path matrixPath = filesByExtension.get(PARAMETER_MATRIX_EXTENSION);
            log.debug("definition file not found for matrix : {}", matrixPath);
            if (filesByExtension.size() == 1) {
                return resultsCreator.getOrphanedMatrixFileResult(identifier, matrixPath.toString(), fileHelper.getParent(matrixPath));
            }
            return resultsCreator.getInvalidExtensionDefinitionFileResult(identifier, fileHelper.getParent(matrixPath));
        }
        List<Path> paths = new ArrayList<>(filesByExtension.values());
        String path = getPathToUnexpectedFile(identifier, paths);
        return resultsCreator.getUnexpectedFilesResult(identifier, paths, path);
    }

    /**
     * Uses the parent of the first listed file. The identifier-based path is used only when the
     * list is empty, though orElse still computes it every time.
     */
    private String getPathToUnexpectedFile(ParameterIdentifier identifier, List<Path> paths) {
        return paths
                .stream()
                .findFirst()
                .map(fileHelper::getParent)
                .orElse(getPathFromIdentifier(identifier));
    }

    /**
     * Turns dots in the code into separators. For code a.b.c with no profile, this gives
     * PARAMS/GLOBAL/a/b/c/. With a profile, it gives
     * PARAMS/PROFILES/profile/REGIONS/region/version/a/b/c/, each joined by SEPARATOR and ending
     * with one.
     */
    private String getPathFromIdentifier(ParameterIdentifier identifier) {
        StringUtils.substringBeforeLast(identifier.getParameterCode(), SnapshotPath.DOT.getPath());
        String parameterPath = identifier.getParameterCode().replace(SnapshotPath.DOT.getPath(), SEPARATOR);
        if (identifier.getProfileCode() == null) {
            return SnapshotPath.PARAMS.getPath() + SEPARATOR + SnapshotPath.GLOBAL.getPath() + SEPARATOR + parameterPath + SEPARATOR;
        } else {
            return SnapshotPath.PARAMS.getPath() + SEPARATOR + SnapshotPath.PROFILES.getPath() + SEPARATOR
                    + identifier.getProfileCode() + SEPARATOR + SnapshotPath.REGIONS.getPath() + SEPARATOR
                    + identifier.getRegionCode() + SEPARATOR + identifier.getVersion() + SEPARATOR
                    + parameterPath + SEPARATOR;
        }
    }

    private ParameterImportResult validateAndImportMaster(ParameterIdentifier identifier, ParameterDto parameterDto, Map<String, Path> filesByExtension, String currentProfileCode) {
        // A dictionary parameter with a region code is rejected before anything is imported.
        if (parameterDto.isDictionary() && parameterDto.getRegionCode() != null) {
            log.debug("dictionary:{} assigned to region", parameterDto);
            return resultsCreator.getDictionaryToRegionResult(identifier, getParameterPathDefinitionPath(filesByExtension));
        } else {
            // An external source takes precedence over a matrix file. If a .mat is present
            // alongside it, that file is only reported as unexpected.
            if (parameterDto.isExternalSource()) {
                return importMasterWithExternalSource(identifier, parameterDto, filesByExtension, currentProfileCode);
            } else if (filesByExtension.containsKey(PARAMETER_MATRIX_EXTENSION)) {
                return importMasterWithMatrix(parameterDto, filesByExtension, currentProfileCode);
            } else {
                // Size 1 means only the definition exists. Any other file without a .mat key is
                // taken as a matrix with the wrong extension.
                if (filesByExtension.size() == 1) {
                    log.debug("parameter:{} missing matrix", parameterDto);
                    return resultsCreator.getMissingMatrixFileResult(identifier,
                            getParameterPathDefinitionPath(filesByExtension));
                }
                log.debug("parameter:{} wrong matrix file extension", parameterDto);
                return resultsCreator.getInvalidExtensionMatrixFileResult(identifier, getParameterPathDefinitionPath(filesByExtension));
            }
        }
    }

    /**
     * Precondition: the map holds a definition entry. Otherwise get returns null and toString
     * throws NullPointerException.
     */
    private String getParameterPathDefinitionPath(Map<String, Path> filesByExtension) {
        return filesByExtension.get(PARAMETER_DEFINITION_EXTENSION).toString();
    }

    private ParameterImportResult importMasterWithExternalSource(ParameterIdentifier identifier, ParameterDto parameterDto, Map<String, Path> filesByExtension, String currentProfileCode) {
        log.debug("Import parameter:{} with external source started", parameterDto.getCode());
        val configuration = EntriesFetchExecutorImportConfiguration.createEmptyExecutor(parameterDto);
        String externalDataSource = parameterDto.getExternalDataSource();
        // The existence check runs before the null check below and before the import, so it is
        // evaluated even when no source is named.
        boolean externalNotExistInEnvironment = checkIfExternalSourceDoesntExistOnEnvironment(parameterDto);
        boolean externalIsMissing = externalDataSource == null;
        // The import runs with an empty entry executor, so no matrix rows are read. Its result may
        // be replaced afterwards.
        ParameterImportResult importResult = importParameter(configuration, filesByExtension, EXCEPT_DEF_PARAMETER_FILE_FILTER, currentProfileCode);
        // Only a successful import is downgraded. A missing source name wins over a source absent
        // from the environment, and an import that already failed keeps its own result.
        if (importResult.isOk()) {
            if (externalIsMissing) {
                log.warn("external source is missing in parameter: {}", parameterDto);
                importResult = resultsCreator.getParameterWithMissingExternalSourcesResult(identifier, getParameterPathDefinitionPath(filesByExtension));
            } else if (externalNotExistInEnvironment) {
                log.warn("external source used in this parameter is not be present on current environment: {}->{}", externalDataSource, parameterDto);
                importResult = resultsCreator.getParameterWithMissingExternalSourcesInEnvResult(identifier, externalDataSource, getParameterPathDefinitionPath(filesByExtension));
            }
        }
        return importResult;
    }

    private boolean checkIfExternalSourceDoesntExistOnEnvironment(ParameterDto parameterDto) {
        String externalDataSource = parameterDto.getExternalDataSource();
        return !importParamService.doesExternalSourceExist(externalDataSource);
    }

    private ParameterImportResult importMasterWithMatrix(ParameterDto parameterDto, Map<String, Path> filesByExtension, String currentProfileCode) {
        Path parameterMatrixPath = filesByExtension.get(PARAMETER_MATRIX_EXTENSION);
        log.debug("Import parameter:{} with matrix:{} started", parameterDto.getCode(), parameterMatrixPath);
        // The executor reads entries from the matrix file and checks each one with a validator
        // built from the DTO and the shared dictionary map. It runs on the supplied thread pool.
        val configuration = new EntriesFetchExecutorImportConfiguration(new SnapshotParameterEntriesImportExecutor(
                new SnapshotExecutorUtil(importParamService.getImportHelper(), new FileSystemSnapshotHelper(), entryUtil),
                parameterMatrixPath,
                new ParameterEntryValidator(parameterDto, dictionaries),
                oblevikThreadPool
        ), parameterDto);
        return importParameter(configuration, filesByExtension, EXCEPT_PARAMETERS_FILE_FILTER, currentProfileCode);
    }

    private ParameterImportResult importAlias(ParameterDto parameterDto, Map<String, Path> filesByExtension, String currentProfileCode) {
        log.debug("Import alias:{} started", parameterDto.getCode());
        // Aliases carry no matrix entries, so an empty executor is used. Only the definition file
        // is expected.
        val configuration = EntriesFetchExecutorImportConfiguration.createEmptyExecutor(parameterDto);
        return importParameter(configuration, filesByExtension, EXCEPT_DEF_PARAMETER_FILE_FILTER, currentProfileCode);
    }

    private ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration configuration, Map<String, Path> filesByExtension, Predicate<Map.Entry<String, Path>> filter, String currentProfileCode) {
        // The service import runs first, then the leftover files are checked. Setting the path
        // last makes every result from this method point at the .def file, whatever the service
        // put there.
        ParameterImportResult parameterImportResult = importParamService.importParameter(configuration, currentProfileCode);
        val orphanedFiles = findOrphanedFiles(filesByExtension, filter);
        // When unexpected files exist, this sets the status to WARNING and replaces the message,
        // unless the import failed: an ERROR keeps its own status and message.
        warnAboutUnexpectedFiles(parameterImportResult, orphanedFiles);
        log.debug("Import ended with result: {}", parameterImportResult);
        parameterImportResult.setPath(getParameterPathDefinitionPath(filesByExtension));
        return parameterImportResult;
    }

    /**
     * Returns the entries the filter keeps, which are the unexpected ones. Keys come from an
     * existing map, so toMap cannot hit duplicates.
     */
    private Map<String, Path> findOrphanedFiles(Map<String, Path> filesByExtension, Predicate<Map.Entry<String, Path>> filter) {
        return filesByExtension.entrySet()
                .stream()
                .filter(filter)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private void warnAboutUnexpectedFiles(ParameterImportResult parameterImportResult, Map<String, Path> orphanedFiles) {
        if (!orphanedFiles.isEmpty() && parameterImportResult.getImportStatus() != GeneralImportStatus.ERROR) {
            parameterImportResult.setImportStatus(GeneralImportStatus.WARNING);
            String unexpectedFiles = getUnexpectedFiles(orphanedFiles);
            if (log.isDebugEnabled()) {
                log.debug("Unexpected files found: {}", unexpectedFiles);
            }
            // The message lists every unexpected path, one per line, through the
            // import.unexpected.files message key.
            parameterImportResult.setMessage(Messages.message("import.unexpected.files", new Object[]{unexpectedFiles}));
        }
    }

    /**
     * Paths are joined with the platform line separator. An empty map would give an empty string,
     * but the caller only calls this when files exist.
     */
    private String getUnexpectedFiles(Map<String, Path> filesByExtension) {
        return filesByExtension.values()
                .stream()
                .map(Path::toString)
                .collect(Collectors.joining(System.lineSeparator()));
    }

    private Optional<ParameterDto> getParameterFromPath(Path parameterDefinitionPath) throws IOException {
        // A global element has no region, so conversion gets null regionInfo.
        return getParameterFromPath(parameterDefinitionPath, null);
    }

    private Optional<ParameterDto> getParameterFromPath(Path parameterDefinitionPath, ParFunRegionInfoModel regionInfo) throws IOException {
        Optional<ParameterModel> parameterModel = getParameterModel(parameterDefinitionPath);
        // An empty model short-circuits the conversion, so the service is not called for an
        // unparsable file.
        Optional<ParameterDto> parameterDto = parameterModel.map(model -> importParamService.convertParameterModelToDto(model, regionInfo));
        log.debug("Conversion dto from model: {} ended with result: {}", parameterModel, parameterDto);
        return parameterDto;
    }

    private Optional<ParameterModel> getParameterModel(Path parameterDefinitionPath) throws IOException {
        // A null model from the converter becomes an empty Optional, which callers report as a
        // conversion failure. Parsed models have their code trimmed before use.
        Optional<ParameterModel> model = Optional.ofNullable(converter.createModel(parameterDefinitionPath)).map(ParameterModel::trimCode);
        log.debug("Conversion model from path: {} ended with result: {}", parameterDefinitionPath, model);
        return model;
    }

    /**
     * Postpones the element only when its definition parses to a model reporting isSlave. The code
     * and region arguments do not affect the decision.
     */
    @Override
    public boolean shouldPostponeImport(String code, Map<String, Path> filesByExtension) {
        return checkParameterIsAlias(filesByExtension);
    }

    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        return checkParameterIsAlias(filesByExtension);
    }

    private boolean checkParameterIsAlias(Map<String, Path> filesByExtension) {
        if (filesByExtension.containsKey(PARAMETER_DEFINITION_EXTENSION)) {
            Path parameterDefinitionPath = filesByExtension.get(PARAMETER_DEFINITION_EXTENSION);
            try {
                // IllegalStateException and IOException while parsing mean "do not postpone", and
                // the element goes through the normal import, where the same file fails again.
                // Other runtime exceptions propagate to the caller.
                return getParameterModel(parameterDefinitionPath).map(ParameterModel::isSlave).orElse(false);
            } catch (IllegalStateException| IOException e) {
                log.warn(e.getMessage(), e);
                return false;
            }
        } else {
            // Without a definition file there is nothing to classify, so the element is never
            // postponed.
            return false;
        }
    }
}
