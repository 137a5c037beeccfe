/*
 * Imports one parameter from an .xlsx stream. The stream is copied into a fresh work directory and
 * opened as an OOXML package, and the configuration and data sheets are found through configured
 * name lists. The parameter definition and an executor that streams the data-sheet entries are
 * then handed to the import facade. Every outcome is recorded in the shared ImportStatus, with at
 * most one fault per file name, and with breakIfError set, recorded faults are also rethrown as
 * ImportException.
 */
package pl.dormezo.mpp.imports.parameter;

import static pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Status.ERROR;
import static pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Status.WARNING;
import static pl.dormezo.mpp.utils.Messages.message;
import static pl.dormezo.mpp.utils.Messages.multiMessage;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.imports.exception.UnsupportedExcelCellTypeException;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.ExcelEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class StreamParameterImporter {
	private static final Logger log = LoggerFactory.getLogger(StreamParameterImporter.class);
	private final ParameterImportFacade parameterImportFacade;
	private final IntegerProgressListener detailProgressListener;
	private final ImportStatus importStatus;
	private final ParameterExcelImportService excelImportService;
	/**
	 * Names of files that already have an error status. addFault checks this set so that a second
	 * fault for the same file is dropped.
	 */
	private final Set<String> failedXlsxNames = new HashSet<>();

	/**
	 * When true, each handler records the fault and then rethrows it as ImportException; when
	 * false, faults are only recorded.
	 */
	private boolean breakIfError;

	public StreamParameterImporter(ParameterImportFacade parameterImportFacade, ParameterExcelImportService excelImportService, IntegerProgressListener detailProgressListener, ImportStatus importStatus) {
		// Defaults breakIfError to false, so faults are only recorded.
		this(parameterImportFacade, excelImportService, detailProgressListener, importStatus, false);
	}

	public StreamParameterImporter(ParameterImportFacade parameterImportFacade, ParameterExcelImportService excelImportService, IntegerProgressListener detailProgressListener, ImportStatus importStatus, boolean breakIfError) {
		this.parameterImportFacade = parameterImportFacade;
		this.excelImportService = excelImportService;
		this.detailProgressListener = detailProgressListener;
		this.importStatus = importStatus;
		this.breakIfError = breakIfError;
	}

	/**
	 * Imports parameter data from InputStream.
	 *
	 * @param stream   InputStream with .xlsx data
	 * @param filename - original file name
	 * @throws ImportException - if something goes wrong. Use breakIfError to change behaviour of error handling.
	 */
	public void importData(InputStream stream, final String filename) {
		final String tmpDir = WorkDirUtils.createNewWorkDirectory();
		// getName strips any directory part of the supplied name, so "a/b/p.xlsx" becomes "p.xlsx"
		// inside the work directory.
		final String tmpFileName = tmpDir + FilenameUtils.getName(filename);
		// Runs outside the try. A failed copy is recorded, and when not breaking, execution still
		// goes on to open the file. Any later fault for that file is then dropped because the name
		// is already in failedXlsxNames.
		copyStreamToFile(stream, filename, tmpFileName);
		try {
			try (OPCPackage pkg = OPCPackage.open(tmpFileName)) {
				XSSFReader reader = new XSSFReader(pkg);
				Map<String, String> sheetsNameAndId = getSheetsNameWithId(reader);
				List<String> configNames = multiMessage("parametrization.parameters.excel.configurationSheet");
				List<String> dataNames = multiMessage("parametrization.parameters.excel.dataSheet");
				// The two name lists are paired by position. With configNames [A, B] and dataNames
				// [X, Y], if only sheet B exists the index is 1 and the data sheet is looked up
				// under Y. An index of -1 leaves both ids null.
				int index = getIndex(configNames, sheetsNameAndId);
				String configSheetId = index == -1 ? null : sheetsNameAndId.get(configNames.get(index));
				String dataSheetId = index == -1 ? null : sheetsNameAndId.get(dataNames.get(index));
				// A missing sheet or an interrupted import ends the method early; the finally
				// block still removes the work directory.
				if (incorrectFormat(filename, configSheetId, dataSheetId) ||
						importStatus.isInterrupted())
					return;
				importData(filename, reader, configSheetId, dataSheetId);
			}
		} catch (InvalidFormatException ex) {
			handleInvalidFormatException(filename, ex);
		} catch (ImportException | UnsupportedExcelCellTypeException ex) {
			log.error("", ex);
			// Records the cause when there is one, but keeps the wrapper's message as the fault
			// text.
			addFault(filename, ex.getCause() != null ? ex.getCause() : ex, ex.getMessage(), FileImportStatus.Phase.IMPORT);
			if (breakIfError)
				throw new ImportException(ex.getMessage());
		} catch (IOException ex) {
			catchInputOutPutError(ex, filename);
		} catch (OpenXML4JException ex) {
			log.error("", ex);
			// OpenXML4JException carries no usable text, so the fault reads as the current row
			// number plus a generic unknown-error message.
			final String error = concatImportStatusError();
			addFault(filename, ex, error, FileImportStatus.Phase.IMPORT);
			if (breakIfError)
				throw new ImportException(error);
		} catch (Exception ex) {
			// Also catches the IllegalArgumentException from resolveImportResult, so an unmapped
			// result status is recorded as a fault instead of escaping.
			handleGenericException(filename, ex);
		} finally {
			WorkDirUtils.removeWorkDirectory(tmpDir);
		}
	}

	/**
	 * Records the cause when present, and builds the text from the current row and the best
	 * available message.
	 */
	private void handleGenericException(String filename, Exception ex) {
		log.error("", ex);
		String msg = buildImportDataGenericExceptionMessage(ex);
		addFault(filename, ex.getCause() != null ? ex.getCause() : ex, msg, FileImportStatus.Phase.IMPORT);
		if (breakIfError)
			throw new ImportException(msg);
	}

	private String concatImportStatusError() {
		return message("common.row", importStatus.getCurrentFileRow())
				+ "," + message("parametrization.parameters.import.error.unknownError");
	}

	private void handleInvalidFormatException(String filename, InvalidFormatException ex) {
		log.error("", ex);
		addFault(filename, ex, message("parametrization.parameters.import.error.incorrectXlsxFileFormat"), FileImportStatus.Phase.IMPORT);
		if (breakIfError)
			throw new ImportException(message("parametrization.parameters.import.error.incorrectXlsxFileFormat"));
	}

	/**
	 * The shared strings are read first because both the configuration parse and the data executor
	 * resolve string cells through them. The parsed definition and the executor go together to the
	 * facade, which drives the entry import. The definition's code then labels the resulting file
	 * status.
	 */
	private void importData(String filename, XSSFReader reader, String configSheetId, String dataSheetId) throws IOException, InvalidFormatException {
		final String[] sharedStrings = getSharedStrings(reader);
		ParameterDto pDto = getParameterDefinition(reader, sharedStrings, configSheetId);
		// Runs under the profile code of the current login.
		ParameterImportResult importResult = parameterImportFacade.importParameter(new EntriesFetchExecutorImportConfiguration(
		  createExcelEntriesExecutor(reader, dataSheetId, sharedStrings), pDto), LoginHelper.getCurrentProfileCode());
		resolveImportResult(filename, pDto.getCode(), importResult);
	}

	private void copyStreamToFile(InputStream stream, final String filename, final String tmpFileName) {
		try {
			FileUtils.copyInputStreamToFile(stream, new File(tmpFileName));
		} catch (IOException ex) {
			catchInputOutPutError(ex, filename);
		}
	}

	private Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException {
		return excelImportService.getSheetsNameWithId(reader);
	}

	private String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException {
		return excelImportService.getSharedStrings(reader);
	}

	private ParameterDto getParameterDefinition(XSSFReader reader, String[] sharedStrings, String configSheetId) throws IOException, InvalidFormatException {
		return excelImportService.importConfiguration(reader, configSheetId, sharedStrings);
	}

	private ExcelEntriesImportExecutor createExcelEntriesExecutor(XSSFReader reader, String dataSheetId, String[] sst) {
		return new ExcelEntriesImportExecutor(new ExcelEntriesImportExecutor.ExcelProperties(reader, sst, dataSheetId), detailProgressListener, excelImportService);
	}

	private void resolveImportResult(String filename, String paramCode, ParameterImportResult importResult) {
		final String name = FilenameUtils.getName(filename);
		// Maps the facade's result onto a file status. WARNING and ERROR join their messages with
		// the platform line separator and differ only in the boolean flag and the status.
		switch (importResult.getImportStatus()) {
			case OK:
				importStatus.addFileStatus(FileImportStatus.createDoneImport(name, paramCode));
				break;
			case SKIP:
				importStatus.addFileStatus(FileImportStatus.createSkipped(name, paramCode, importResult.getMessage()));
				break;
			case WARNING:
				importStatus.addFileStatus(new FileImportStatus(name, importResult.getErrorMessages(System.lineSeparator()), true, FileImportStatus.Phase.IMPORT, WARNING).withCode(paramCode));
				break;
			case ERROR:
				importStatus.addFileStatus(new FileImportStatus(name, importResult.getErrorMessages(System.lineSeparator()), false, FileImportStatus.Phase.IMPORT, ERROR).withCode(paramCode));
				break;
			default:
				throw new IllegalArgumentException("unknown status:" + importResult.getImportStatus());
		}
	}

	/**
	 * Starts with the row text. When the exception's own message is blank, the root cause's
	 * message is used instead. If both are null, only the row text remains, so a cause message
	 * "bad date" at row 5 yields the row text followed by ", bad date".
	 */
	private String buildImportDataGenericExceptionMessage(Exception ex) {
		StringBuilder sb = new StringBuilder();
		sb.append(message("common.row", importStatus.getCurrentFileRow()));
		String msg = ex.getMessage();
		if (StringUtils.isBlank(msg))
			msg = Throwables.getRootCause(ex).getMessage();
		if (msg != null) sb.append(", ").append(msg);
		return sb.toString();
	}

	/**
	 * Returns the position of the first configuration name present among the workbook's sheets, or
	 * -1 when none is found; list order decides which name wins.
	 */
	private int getIndex(List<String> configNames, Map<String, String> sheetsNameAndId) {
		for (int i = 0; i < configNames.size(); i++) {
			if (sheetsNameAndId.get(configNames.get(i)) != null)
				return i;
		}
		return -1;
	}

	private void addFault(String filename, Throwable ex, String faultInfo, FileImportStatus.Phase phase) {
		// Set.add returns false for a name already recorded, so only the first fault per file
		// reaches importStatus.
		if (failedXlsxNames.add(filename)) {
			FileImportStatus st = new FileImportStatus(FilenameUtils.getName(filename), ex, faultInfo, phase, ERROR);
			importStatus.addFileStatus(st);
		}
	}

	/**
	 * Checks both ids, but because of the deduplication in addFault, only the configuration-sheet
	 * fault is recorded when both sheets are missing. The method still returns true in that case.
	 */
	private boolean incorrectFormat(String filename, String configSheetId, String dataSheetId) {
		boolean result = false;
		if (configSheetId == null) {
			addFault(filename, null, message("parametrization.parameters.import.error.canNotFindConfigurationSheet"), FileImportStatus.Phase.VALIDATION);
			result = true;
		}
		if (dataSheetId == null) {
			addFault(filename, null, message("parametrization.parameters.import.canNotFindDataSheet"), FileImportStatus.Phase.VALIDATION);
			result = true;
		}
		return result;
	}

	/**
	 * Used both for the initial stream copy and for read errors while parsing, with the same
	 * message and the IMPORT phase.
	 */
	private void catchInputOutPutError(IOException ex, String filename) {
		log.error("", ex);
		addFault(filename, ex, message("parametrization.parameters.import.error.inputOutputError"), FileImportStatus.Phase.IMPORT);
		if (breakIfError)
			throw new ImportException(message("parametrization.parameters.import.error.inputOutputError"));
	}
}
