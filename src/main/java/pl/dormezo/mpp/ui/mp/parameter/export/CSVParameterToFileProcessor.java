/*
 * Exports the rows of one parameter into a single delimited text file under the temp path.
 * createReportAsFile reads the definition and the row count from MpService, builds a timestamped
 * .csv name and registers it with the optional MassExporter. It then streams rows through a
 * CSVParameterExporter as MpService.readRows hands them over, forwarding the current row count to
 * the MassExporter. setMassExporter has to be called before createReportAsFile for the mass
 * exporter to receive the file and its row updates.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.FileName;

/**
 * Parameter processor to store one parameter in one csv file.
 */
public class CSVParameterToFileProcessor implements ReportToFileProcessor {
    private static final Logger log = LoggerFactory.getLogger(CSVParameterToFileProcessor.class);
    /**
     * Used only by howManyPositions to estimate a number of pages.
     */
    private final static int PAGE_SIZE = 10000;

    private final String delimiter;
    private Integer paramId;
    private MpService mpService;
    /**
     * Volatile so that a flag set on another thread is seen by the exporting thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Stays null unless setMassExporter is called, and both helper methods skip their update in
     * that case.
     */
    private MassExporter massExporter;


    public CSVParameterToFileProcessor(Integer paramIDs, MpService mpService, String delimiter) {
        this.paramId = paramIDs;
        this.mpService = mpService;
        this.delimiter = delimiter;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener, String currentProfileCode) throws IOException {
        log.info("parameters export");
        List<String> createdFiles = new ArrayList<>();
        ParameterDto parameterDto = mpService.getParameterDefinition(paramId);
        // The same empty-filter count is used again by howManyPositions.
        int entriesCount = mpService.count(paramId, new MatrixFilter(new String[]{}));
        String filename = FileName.name(parameterDto.getCode()).time().ext("csv").get();
        addFileToMassExporter(entriesCount, filename);
        progressListener.nextFile(filename);
        // The temp path is joined with the name as is, so it must already end with a separator.
        String fileFullPath = tempFilesPath + filename;
        try (FileOutputStream out = new FileOutputStream(new File(fileFullPath))) {
            log.debug("exporting to file: {}", fileFullPath);
            // Resets the displayed row count to 0 before any rows are read.
            updateValueInMassExporter(String.valueOf(0));
            CSVParameterExporter exporter = new CSVParameterExporter();
            exporter.init(parameterDto, out);
            // The delimiter is read only when rows are written, so setting it after init still
            // applies; without this call the exporter's default "|" is used.
            exporter.setDelimiter(delimiter);
            updateProgressForOneFile(progressListener, filename);
            // Only the current count is forwarded; the overall value is ignored.
            IntegerProgressListener listener = (current, overall) -> updateValueInMassExporter(String.valueOf(current));
            // Each batch that readRows supplies is written straight to the open stream by
            // addParameterEntries.
            mpService.readRows(parameterDto, null, new IntegerProgressListener.ProgressNotifier(listener, entriesCount), exporter::addParameterEntries);
        }
        // The flag is checked only after the whole file has been written and closed, so a
        // cancelled run still leaves the file but reports no created files.
        if (cancelled) {
            return new ArrayList<>();
        }
        createdFiles.add(filename);
        return createdFiles;

    }
    private void updateProgressForOneFile(ProgressListener progressListener, String filename) {
        progressListener.nextFile(filename);
    }

    private void updateValueInMassExporter(String value) {
        if (massExporter != null) {
            massExporter.updateValue(value, ValueTypeEnum.ROW);
        }
    }

    private void addFileToMassExporter(int entriesCount, String filename) {
        if (massExporter != null) {
            massExporter.addFileWithRowCount(filename, entriesCount);
        }
    }


    @Override
    public int howManyPositions() {
        // Integer division plus one, e.g. 25000 rows give 2 + 1 = 3, 10000 rows give 2 and 0 rows
        // give 1.
        return (mpService.count(paramId, new MatrixFilter(new String[]{})) / PAGE_SIZE) + 1;
    }


    @Override
    public void setCancelled() {
        cancelled = true;
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }


    @Override
    public String getFileName() {
        // Loads the definition again on every call and returns its code.
        return mpService.getParameterDefinition(paramId).getCode();
    }

    /**
     * Package-private; ParameterExporterProgressWindow calls it for processors of this type.
     */
    void setMassExporter(MassExporter massExporter) {
        this.massExporter = massExporter;
    }
}
