/*
 * Imports parameters from Excel files, either one file or the entries of a zip archive. An
 * optional parameter code limits which file names are accepted. Each file or entry is validated
 * through isFileValid, which consults isIncorrectFileFormat. Zip entries share one lazily created
 * zip importer that postProcessZipFile finishes, while each single file gets a new importer.
 * Progress goes to two listeners set through setters, and the detail listener must be set before
 * any importer is created, because each importer captures it.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.excel.ExcelImportProperties;
import pl.dormezo.mpp.imports.parameter.excel.ExcelZipFileParameterImporter;
import pl.dormezo.mpp.imports.parameter.excel.SingleExcelFileParameterImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

@SuppressWarnings("squid:S3740")
public class MassParameterImporter extends
		AbstractMassImporter implements MassImporter {

	public MassParameterImporter(String uploadedFilename, ImportResultHandler resultHandler,
			MassParameterServiceProvider serviceProvider, String currentProfileCode) {
		// Validation runs before each file is imported.
		super(uploadedFilename, resultHandler, AbstractImporter.ValidationLevel.BEFORE_FILE_IMPORT);
		this.serviceProvider = serviceProvider;
		this.currentProfileCode = currentProfileCode;
	}

	private final MassParameterServiceProvider serviceProvider;
	private ProgressListener progressListener;
	private IntegerProgressListener detailProgressListener;
	private String parameterCode;
	private String currentProfileCode;
	private ExcelZipFileParameterImporter zipFileImporter;

	/**
	 * A blank code turns off the file-name check in isIncorrectFileFormat.
	 */
	MassParameterImporter withParameterCode(String code) {
		this.parameterCode = code;
		return this;
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public boolean isDetailProgressActive() {
		return true;
	}

	@Override
	public boolean showFinishResults() {
		return true;
	}

	@Override
	public void setDetailProgressListener(IntegerProgressListener progressListener) {
		this.detailProgressListener = progressListener;
	}
	/**
	 * Returns a message key, not translated text.
	 */
	@Override public String getObjectHeader() {
		return "parametrization.parameters.import.object.header";
	}

	@Override
	protected void updateImportStatus(String fileName, int totalCount) {
		// totalCount is ignored; the listener gets the count of files that passed validation.
		if(progressListener!=null)
			progressListener.nextFile(fileName, importStatus.getWithPositiveValidation());
	}

	@Override
	protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
		if(progressListener!=null) {
			progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename),
				activeFile, howManyEntries
			));
		}
	}

	@Override
	protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
		// Zip entries are validated with a null stream, so the format check can rely on the name
		// only.
		if(!isFileValid(null, fileName)) {
			return; // file skipped, listeners are already informed
		}
		log.debug("enter importParameter, filename={}", fileName);
		// One importer serves every entry of the archive so that finishZipImport can complete them
		// together; it captures detailProgressListener when it is first created.
		if(zipFileImporter==null)
			zipFileImporter = createZipFileImporter();

		zipFileImporter.importZipEntry(zipFile,entry,fileName,currentProfileCode);
	}

	private ExcelZipFileParameterImporter createZipFileImporter() {
		return new ExcelZipFileParameterImporter(serviceProvider.getExcelZipFileParameterService(),
				serviceProvider.getParameterExcelDataExtractor(),
				new ExcelImportProperties(detailProgressListener,importStatus,false)
		);
	}

	@Override
	protected void postProcessZipFile() {
		// Still null when no entry passed validation, so there is nothing to finish.
		if(zipFileImporter!=null)
			zipFileImporter.finishZipImport(uploadedFilename);
	}

	@Override
	protected void importData(String fileName) throws IOException {
		// The stream closes on exit; a missing file is only logged, while any other IOException
		// reaches the caller.
		try(FileInputStream stream = new FileInputStream(fileName)){
			if(!isFileValid(stream, fileName)) {
				return; // file skipped, listeners are already informed
			}
			log.debug("enter importParameter, filename={}", fileName);
			SingleExcelFileParameterImporter importer = createSingleFileImporter();
			importer.importFile(stream,fileName,currentProfileCode);
		} catch(FileNotFoundException e) {
			log.warn("could not find file:{}", fileName, e);
		}
	}

	private SingleExcelFileParameterImporter createSingleFileImporter() {
		return new SingleExcelFileParameterImporter(serviceProvider.getParameterExcelImportFacade(),
				serviceProvider.getParameterExcelDataExtractor(),
				new ExcelImportProperties(detailProgressListener,importStatus,false));
	}

	@Override
	protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
		// For example, with code RATE, the file name RATE_a.xlsx passes. X_RATE.xlsx records a
		// failed file status and returns true. Only the name without directories is checked.
		if(StringUtils.isBlank(parameterCode)) {
			return false; // no parameter code - import each file format
		} else {
			// check if filename start with parameter code
			boolean incorrect = !StringUtils.startsWith(FilenameUtils.getName(filename), parameterCode);
			if(incorrect) {
				importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(FilenameUtils.getName(filename), parameterCode,
						Messages.message("parametrization.parameters.import.incorrect.filename", parameterCode)
				));

			}
			return incorrect;
		}
	}

}
