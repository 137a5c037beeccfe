/*
 * Contract for producing a report as one or more files, with progress reporting, cancellation, a
 * position count and a file name.
 */
package pl.dormezo.mpp.superpack.export;

import java.io.IOException;
import java.util.List;

import pl.dormezo.mpp.imports.ProgressListener;

public interface ReportToFileProcessor {

	/**
	 * Create the report as file(s)
	 */
	List<String> createReportAsFile(String profileCode, ProgressListener progressListener, String id)
			throws IOException, InterruptedException;

	int howManyPositions();

	/**
	 * Try to cancel processing
	 */
	void setCancelled();

	String getFileName();

	boolean isMultiProgress();

}
