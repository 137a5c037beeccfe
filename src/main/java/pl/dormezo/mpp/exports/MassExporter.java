/*
 * Builds an export from registered ReportToFileProcessor instances. Depending on isToZip, it
 * either packs every processor's output into one ZIP archive or renames a processor's output to
 * the requested name. Callers register processors and row counts and attach listeners before
 * calling export. export derives a working directory from the target path, and processors write
 * their files there. The progress total grows as processors are added, and cancel flags both the
 * exporter and every registered processor.
 */
package pl.dormezo.mpp.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.ValueChangeListener;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.WorkDirUtils;

@Slf4j
public class MassExporter extends BasicExporter {

	/**
	 * Handed unchanged to each processor when its report is created.
	 */
	protected ProgressListener progressListener;

	protected ValueChangeListener valueChangeListener;

	//pair first of file name second of size
	protected Map<String, Integer> filename2RowCountMap = new HashMap<>();

	/**
	 * Processors in registration order; both export modes and cancel walk this list in that order.
	 */
	private List<ReportToFileProcessor> filesToAdd = new ArrayList<>();

	/**
	 * Sum of howManyPositions over registered processors. For example, adding processors that
	 * report 3 and 5 positions gives 8.
	 */
	private int progressMax;

	public MassExporter(FileType fileType) {
		super(fileType);
	}

	public void export(String finalFilename, String currentProfileCode) throws IOException, InterruptedException {
		// Output is staged beside the final file, and names returned by processors are resolved
		// against this directory, so it must be set before any processor runs.
		tempFilesPath=WorkDirUtils.getDirnameFromFullPath(finalFilename);
		if (isToZip())
			createZipFile(finalFilename, currentProfileCode);
		else
			createSingleFile(finalFilename, currentProfileCode);
	}

	@Override
	public void cancel() {
		// Processors are flagged first so that one already creating its report can stop; the
		// exporter's own flag is set afterwards.
		for (ReportToFileProcessor file : filesToAdd) {
			file.setCancelled();
		}
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Reads the count stored by addFileWithRowCount; a name never added yields null, and unboxing
	 * that to int throws NullPointerException.
	 */
	public int getHowManyFiles(String fileName) {
		return filename2RowCountMap.get(fileName);
	}

	/**
	 * Returns this so registrations can be chained.
	 */
	public MassExporter addExcelToZipProcessor(ReportToFileProcessor excelProcessor) {
		progressMax += excelProcessor.howManyPositions();
		filesToAdd.add(excelProcessor);
		return this;
	}

	public void addFileWithRowCount(String filename, int entriesCount) {
		filename2RowCountMap.put(filename, entriesCount);
	}

	/**
	 * Forwards to the listener only when one is set; otherwise the value is dropped.
	 */
	public void updateValue(String valueOf, ValueTypeEnum type) {
		if (valueChangeListener != null)
			valueChangeListener.valueChanged(valueOf, type);
	}

	private void createSingleFile(String zipFilename, String currentProfileCode) throws IOException, InterruptedException {
		log.debug("exporting to single file {}", zipFilename);
		for (ReportToFileProcessor fileToProcess : filesToAdd) {
			List<String> filenames = createFile(fileToProcess, currentProfileCode);
			// The returned name is joined to the staging directory by plain string concatenation.
			String tmpFileName=tempFilesPath + filenames.get(0);
			// Only the first name returned by the processor is moved to the target name. A failed
			// rename ends the export with an IOException.
			boolean renamed = new File(tmpFileName).renameTo(new File(zipFilename));//should be only one file
			if (!renamed)
				throw new IOException("could not rename file:" + tmpFileName + " to:" + zipFilename);
			// Interruption is noticed only between processors, and isInterrupted leaves the flag
			// set for the caller.
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();
		}
	}

	/**
	 * Creates file wrapped into list.
	 *
	 * @param fileToProcess - processor for specific fileType
	 * @param currentProfileCode - currentProfile
	 */
	private List<String> createFile(ReportToFileProcessor fileToProcess, String currentProfileCode) throws IOException, InterruptedException {
		return fileToProcess.createReportAsFile(tempFilesPath, progressListener, currentProfileCode);
	}

	private void createZipFile(String zipFilename, String currentProfileCode) throws IOException, InterruptedException {
		log.debug("exporting to zipfile {}", zipFilename);
		// On exit both streams close in reverse order, so the ZipOutputStream finishes the archive
		// before the file stream closes, including when a processor throws.
		try (FileOutputStream zipout = new FileOutputStream(new File(zipFilename)); ZipOutputStream zos = new ZipOutputStream(zipout);) {
			tempFilesPath=WorkDirUtils.getDirnameFromFullPath(zipFilename);
			for (ReportToFileProcessor fileToProcess : filesToAdd) {
				List<String> filenames = createFile(fileToProcess, currentProfileCode);
				// Each processor's files go into the archive as soon as it finishes, before the
				// next processor starts.
				addAllFilesToZip(tempFilesPath, zos, filenames);
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException();
			}
		}
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setValueChangeListener(ValueChangeListener valueChangeListener) {
		this.valueChangeListener = valueChangeListener;
	}

	public int getProgressMax() {
		return progressMax;
	}

}
