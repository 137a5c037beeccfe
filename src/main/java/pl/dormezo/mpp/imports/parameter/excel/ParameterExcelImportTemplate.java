/*
 * Imports parameters from one XLSX workbook per call: importSingleFile opens the stream as an
 * OOXML package and asks the extractor for metadata. It then reads the parameter definition and
 * passes it to the subclass's importParameter. Each failure is logged and recorded at most once
 * per file name in the shared ImportStatus as an IMPORT-phase ERROR. When breakIfError is set, the
 * failure is also rethrown as an ImportException so the caller stops; otherwise the import of that
 * file simply ends.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import com.google.common.base.Throwables;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.exception.UnsupportedExcelCellTypeException;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Import template for XLSX files
 */
public abstract class ParameterExcelImportTemplate {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Reads workbook metadata and the parameter definition, and also receives
     * isAlreadyAnyFaultAdded as a callback during metadata extraction.
     */
    private final ParameterExcelDataExtractor dataExcelExtractor;

    /**
     * When true, every handled failure is followed by an ImportException that leaves
     * importSingleFile. When false, the failure is only recorded in importStatus.
     */
    private final boolean breakIfError;

    protected final ImportStatus importStatus;

    protected final IntegerProgressListener detailProgressListener;

    /**
     * Holds the file names, exactly as passed in, that already have a fault, so several handlers
     * firing for one file still produce a single ERROR entry; entries are never removed for the
     * life of the instance.
     */
    private final Set<String> failedXLSXFileNames = new HashSet<>();

    /**
     * Takes the listener, status and break flag from the properties object; the public constructor
     * at the end sets the same fields from explicit arguments.
     */
    protected ParameterExcelImportTemplate(ParameterExcelDataExtractor dataExcelExtractor, ExcelImportProperties importProperties) {
        this.dataExcelExtractor = dataExcelExtractor;
        this.detailProgressListener = importProperties.getDetailProgressListener();
        this.importStatus = importProperties.getImportStatus();
        this.breakIfError = importProperties.isBreakIfError();
    }

    /**
     * @param parameterDto       parameter object extracted from Excel file
     * @param filename           source file name
     * @param data               extracted data
     * @param currentProfileCode current profile used for import
     */
    abstract void importParameter(ParameterDto parameterDto, String filename, ParameterExcelData data, String currentProfileCode);

    /**
     * The package is closed by try-with-resources on every path, and an empty metadata result
     * means nothing is imported and no fault is added. An ImportException thrown by a handler
     * inside the private importParameter (the breakIfError case) lands in the first catch. There
     * addFault does nothing for the already recorded file, and a new ImportException with the same
     * message is thrown. Runtime errors from the subclass reach handleGenericException.
     */
    void importSingleFile(InputStream stream, String filename, String currentProfileCode) {
        try (OPCPackage pkg = OPCPackage.open(stream)) {
            dataExcelExtractor.extractExcelMetadata(pkg, filename, importStatus, this::isAlreadyAnyFaultAdded)
                    .ifPresent(data -> importParameter(filename, data, currentProfileCode));
        } catch (ImportException | UnsupportedExcelCellTypeException e) {
            log.error("", e);
            // The cause, when present, is stored as the fault's throwable, while the wrapper's own
            // message becomes the fault text.
            addFault(filename, e.getCause() != null ? e.getCause() : e, e.getMessage());
            if (breakIfError) {
                throw new ImportException(e.getMessage());
            }
        } catch (IOException ex) {
            catchInputOutPutError(filename, ex);
        } catch (OpenXML4JException ex) {
            log.error("", ex);
            var error = concatImportStatusError();
            this.addFault(filename, ex, error);
            if (breakIfError) {
                throw new ImportException(error);
            }
        } catch (Exception ex) {
            handleGenericException(filename, ex);
        }
    }

    /**
     * Builds the ParameterDto from the reader, shared strings and config sheet id, then hands it
     * to the subclass together with the same data. IOException and InvalidFormatException are
     * handled here, so they do not reach importSingleFile's own catch clauses.
     */
    private void importParameter(String filename, ParameterExcelData data, String currentProfileCode) {
        log.debug("importing parameter from file:{}", filename);
        try {
            final ParameterDto parameterDto = getParameterDefinition(data.getReader(), data.getSharedStrings(), data.getConfigSheetId(), currentProfileCode);
            importParameter(parameterDto, filename, data, currentProfileCode);
        } catch (IOException e) {
            catchInputOutPutError(filename, e);
        } catch (InvalidFormatException e) {
            handleInvalidFormatException(filename, e);
        }
    }

    private void handleGenericException(String filename, Exception ex) {
        log.error("", ex);
        // Unlike the other handlers, the fault text includes the current row and the exception's
        // own message.
        var msg = buildImportDataGenericExceptionMessage(ex);
        addFault(filename, ex.getCause() != null ? ex.getCause() : ex, msg);
        if (breakIfError) {
            throw new ImportException(msg);
        }
    }

    /**
     * Joins the current-row message and the unknown-error message with a bare comma; the
     * exception's message is not used.
     */
    private String concatImportStatusError() {
        return Messages.message("common.row", importStatus.getCurrentFileRow()) + "," + Messages.message("parametrization.parameters.import.error.unknownError");
    }

    /**
     * The stored fault keeps the original exception, while the rethrown ImportException carries
     * only the incorrect-format message.
     */
    private void handleInvalidFormatException(String filename, InvalidFormatException ex) {
        log.error("", ex);
        addFault(filename, ex, Messages.message("parametrization.parameters.import.error.incorrectXlsxFileFormat"));
        if (breakIfError) {
            throw new ImportException(Messages.message("parametrization.parameters.import.error.incorrectXlsxFileFormat"));
        }
    }

    private ParameterDto getParameterDefinition(XSSFReader reader, String[] sharedStrings, String configSheetId, String currentProfileCode) throws IOException, InvalidFormatException {
        return dataExcelExtractor.extractParameterDefinition(reader, configSheetId, sharedStrings, currentProfileCode);
    }

    /**
     * Starts with the current-row message and appends ", " plus the exception message. A blank
     * message falls back to the root cause's message. For example, a NullPointerException with no
     * message and no cause is its own root cause, so only the row text is returned.
     */
    private String buildImportDataGenericExceptionMessage(Exception ex) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Messages.message("common.row", importStatus.getCurrentFileRow()));

        String msg = ex.getMessage();
        if (StringUtils.isBlank(msg)) {
            msg = Throwables.getRootCause(ex).getMessage();
        }
        if (msg != null) {
            sb.append(", ").append(msg);
        }
        return sb.toString();
    }

    /**
     * Adds a fault only on the first call for a file name. Deduplication uses the full name, but
     * the stored name is cut to its last path segment, e.g. "dir/a.xlsx" is stored as "a.xlsx".
     */
    private void addFault(String filename, Throwable ex, String faultInfo) {
        if (!isAlreadyAnyFaultAdded(filename)) {
            ImportStatus.FileImportStatus fileImportStatus = new ImportStatus.FileImportStatus(
                    FilenameUtils.getName(filename),
                    ex,
                    faultInfo,
                    ImportStatus.FileImportStatus.Phase.IMPORT,
                    ImportStatus.FileImportStatus.Status.ERROR);
            importStatus.addFileStatus(fileImportStatus);
        }
    }

    /**
     * This is not a pure query: a false answer also marks the file as failed, so the next call for
     * the same name returns true. Because the extractor receives this method as a callback, its
     * calls mark the file too, and a later addFault for that file adds nothing.
     */
    private boolean isAlreadyAnyFaultAdded(String filename) {
        if (failedXLSXFileNames.contains(filename)) {
            return true;
        } else {
            failedXLSXFileNames.add(filename);
            return false;
        }
    }

    /**
     * Uses one fixed input/output error message both for the fault text and for the rethrown
     * exception.
     */
    private void catchInputOutPutError(String filename, IOException ex) {
        log.error("", ex);
        addFault(filename, ex, Messages.message("parametrization.parameters.import.error.inputOutputError"));
        if (breakIfError) {
            throw new ImportException(Messages.message("parametrization.parameters.import.error.inputOutputError"));
        }
    }

    /**
     * Sets the same four fields as the protected constructor, taking them as explicit arguments
     * instead of from ExcelImportProperties.
     */
    public ParameterExcelImportTemplate(ParameterExcelDataExtractor dataExcelExtractor, boolean breakIfError, ImportStatus importStatus, IntegerProgressListener detailProgressListener) {
        this.dataExcelExtractor = dataExcelExtractor;
        this.breakIfError = breakIfError;
        this.importStatus = importStatus;
        this.detailProgressListener = detailProgressListener;
    }
}
