/*
 * Builds the per-parameter ParameterImportResult objects that the import reports for failures and
 * warnings. Each method chooses a status, localises a message through Messages with a fixed key
 * and its arguments, and attaches the identifier and the source path. Problems that block the
 * parameter (missing region or version, empty directory, failed conversion, a dictionary assigned
 * to a region, or a general failure) are marked ERROR. Problems with matrix or definition files,
 * unexpected files and external sources are marked WARNING.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import pl.dormezo.mpp.utils.Messages;

import java.nio.file.Path;
import java.util.List;

import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

class ParameterImportResultsCreator {

    /**
     * The identifier is rebuilt from the exception's profile, region and version rather than taken
     * from the caller, so the report shows the region coordinates that could not be resolved. The
     * message arguments run from the version, to the region, to the profile.
     */
    ParameterImportResult getErrorResultWhenRegionVersionNotFound(
        String code, RegionVersionNotFoundException exception, String path) {
        ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(
            exception.getProfileCode(),
            exception.getRegionCode(),
            exception.getVersionNumber()
        );

        return new ParameterImportResult(GeneralImportStatus.ERROR,
            new ParameterIdentifier(code, regionInfo),
            Messages.message("parametrization.parameters.import.error.region.version.not.found",
                exception.getVersionNumber(), exception.getRegionCode(), exception.getProfileCode()),
            path);
    }

    ParameterImportResult getErrorResultWhenRegionNotFound(String code, RegionNotFoundException exception,
                                                           String path) {
        // Unlike the version case, no version is known here, so the region info is created with a
        // null version number. The message gets only the region and profile codes.
        ParFunRegionInfoModel regionInfo = ParFunRegionInfoModel.createModelWithNullVersionNumber(
            exception.getProfileCode(),
            exception.getRegionCode()
        );

        return new ParameterImportResult(GeneralImportStatus.ERROR,
            new ParameterIdentifier(code, regionInfo),
            Messages.message("parametrization.parameters.import.error.region.not.found",
                exception.getRegionCode(), exception.getProfileCode()),
            path);
    }

    ParameterImportResult getErrorResultWhenEmptyDirectory(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(GeneralImportStatus.ERROR,
            identifier,
            Messages.message("parametrization.parameters.import.error.empty.directory", path),
            path);
    }

    /**
     * Both the identifier object and the path are passed as message arguments, so the text depends
     * on how ParameterIdentifier renders itself.
     */
    ParameterImportResult getConversionFailedResult(ParameterIdentifier identifier, String path) {
        String message = Messages.message(
            "parametrization.parameters.import.error.file.conversion.failed", identifier, path);
        return new ParameterImportResult(GeneralImportStatus.ERROR, identifier, message, path);
    }

    ParameterImportResult getMissingMatrixFileResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            Messages.message("parametrization.parameters.import.error.not.found.matrix.file"),
            path);
    }

    /**
     * Only the parameter code, not the whole identifier, is put into the message text.
     */
    ParameterImportResult getDictionaryToRegionResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(GeneralImportStatus.ERROR,
            identifier,
            Messages.message("parametrization.parameters.import.error.regionAssignedToDictionary",
                identifier.getParameterCode()),
            path);
    }

    ParameterImportResult getInvalidExtensionMatrixFileResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            Messages.message("parametrization.parameters.import.error.extension.invalid.matrix.file"),
            path);
    }

    /**
     * The caller's message is not shown on its own. It is inserted as the argument of the
     * "definition not found" template.
     */
    ParameterImportResult getOrphanedMatrixFileResult(ParameterIdentifier identifier, String message, String path) {
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            Messages.message("parametrization.parameters.import.error.not.found.definition", message),
            path);
    }

    ParameterImportResult getInvalidExtensionDefinitionFileResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            Messages.message("parametrization.parameters.import.error.extension.invalid.definition"),
            path);
    }

    /**
     * The whole list of unexpected paths is formatted into one message argument, so a single
     * WARNING covers all the extra files in that location.
     */
    ParameterImportResult getUnexpectedFilesResult(ParameterIdentifier identifier, List<Path> paths, String path) {
        String message = Messages.message("import.unexpected.files", paths);
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            message,
            path);
    }

    /**
     * This variant names the external data source that is missing from the environment. The one
     * below covers a parameter that has no external source set at all.
     */
    ParameterImportResult getParameterWithMissingExternalSourcesInEnvResult(ParameterIdentifier identifier,
                                                                            String externalDataSource,
                                                                            String path) {
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            Messages.message(
                "parametrization.parameters.import.warn.externalSourceNotAvailable",
                externalDataSource),
            path);
    }

    ParameterImportResult getParameterWithMissingExternalSourcesResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(GeneralImportStatus.WARNING,
            identifier,
            Messages.message("parametrization.parameters.import.warn.externalSourceNull"),
            path);
    }

    /**
     * The only method that does not look up a message key: the given text is stored verbatim as an
     * ERROR, so the caller must pass an already readable message.
     */
    ParameterImportResult getOverallErrorResult(ParameterIdentifier identifier, String message, String path) {
        return new ParameterImportResult(GeneralImportStatus.ERROR,
            identifier,
            message,
            path);
    }
}
