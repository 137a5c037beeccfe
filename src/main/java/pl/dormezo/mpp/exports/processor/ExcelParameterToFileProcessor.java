/*
 * Exports each selected parameter's entries into its own xlsx file, one file per parameter. The
 * constructors resolve ids into parameter definitions and can add the master of each alias.
 * createReportAsFile then streams rows page by page through ExcelParameterExporter. An optional
 * MassExporter, set through setMassExporter before the export, receives each file's row count and
 * a running row number. Cancellation is checked only after a file is complete.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.ExcelParameterExporter;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;

public class ExcelParameterToFileProcessor implements ReportToFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExcelParameterToFileProcessor.class);
    private static final String PRIORITIZED_PREFIX = "dictionary_";
    private static final int PAGE_SIZE = 10000;

    private final List<ParameterDto> parameters;
    private final MpService mpService;
    private volatile boolean cancelled = false;
    /**
     * Optional: every use goes through a null check, so the export also works without it.
     */
    private MassExporter massExporter;

    /**
     * Defaults exportAliasWithMaster to true, so aliases bring their masters along.
     */
    public ExcelParameterToFileProcessor(List<Integer> paramIDs, MpService mpService) {
        this.mpService = mpService;
        this.parameters = new ArrayList<>(fetchParameters(paramIDs, true));
    }

    public ExcelParameterToFileProcessor(List<Integer> paramIDs, MpService mpService,
            boolean exportAliasWithMaster) {
        this.mpService = mpService;
        this.parameters = new ArrayList<>(fetchParameters(paramIDs, exportAliasWithMaster));
    }

    private Set<ParameterDto> fetchParameters(List<Integer> paramIDs, boolean exportAliasWithMaster) {
        // filter out duplicates
        // we may have params with same master but we want to export such a master only once
        Set<ParameterDto> parameters = new HashSet<>();
        for (Integer paramID : paramIDs) {
            ParameterDto parameter = mpService.getParameterDefinition(paramID);
            parameters.add(parameter);
            // If no parameter matches the master name, the alias is exported alone.
            if (parameter.isSlave() && exportAliasWithMaster) {

                // let's find a master param and add it to a collection
                mpService.findIdByCodeIgnoreRegion(parameter.getMasterName())
                        .ifPresent(masterId -> parameters.add(mpService.getParameterDefinition(masterId)));
            }
        }
        // The constructors copy this set into a list, so the export order follows the set's
        // iteration, not the order of paramIDs.
        return parameters;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener,
            String currentProfileCode) throws IOException {
        log.info("parameters export");
        List<String> createdFiles = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");

        for (ParameterDto parameter : parameters) {
            // The row count feeds both the mass exporter entry and the progress notifier's total.
            int entriesCount = mpService.count(parameter.getId(), new MatrixFilter());
            String filename = getParameterFilename(sdf, parameter);
            addFileToMassExporter(entriesCount, filename);
            progressListener.nextFile(filename);

            String fileFullPath = tempFilesPath + filename;
            try (FileOutputStream out = new FileOutputStream(fileFullPath)) {
                log.debug("exporting to file: {}", fileFullPath);
                // Resets the running row value to zero before this file's rows are read.
                updateValueInMassExporter(String.valueOf(0));

                ParameterExporter exporter = new ExcelParameterExporter();
                exporter.init(parameter, out);
                exporter.addConfiguration();
                exporter.addHeader();

                // Called after the header, so a single-parameter export reports a second position
                // before the rows start.
                updateProgressForOneFile(progressListener, filename);

                IntegerProgressListener listener =
                        (current, overall) -> updateValueInMassExporter(String.valueOf(current));
                // readRows hands each page of entries to addParameterEntries and reports the
                // current row through the notifier, which forwards it to the mass exporter.
                mpService.readRows(parameter, null,
                        new IntegerProgressListener.ProgressNotifier(listener, entriesCount),
                        exporter::addParameterEntries);

                exporter.finish();
            }
            // Checked only after the current file is finished. On cancellation the names of all
            // files written so far are dropped and an empty list is returned, although the files
            // stay on disk.
            if (cancelled) {
                return new ArrayList<>();
            }
            createdFiles.add(filename);
        }
        return createdFiles;
    }

    /**
     * A dictionary parameter with code RATES gets
     * "dictionary_RATES.<yyyy-MM-dd_HH_mm_ss_SSS>.xlsx"; other parameters get the code without a
     * prefix.
     */
    private String getParameterFilename(SimpleDateFormat sdf, ParameterDto parameterDto) {
        boolean isPrioritized = parameterDto.isDictionary();
        String filePrefix = isPrioritized ? PRIORITIZED_PREFIX : "";
        return filePrefix + parameterDto.getCode() + "." + sdf.format(new Date()) + ".xlsx";
    }

    private void updateProgressForOneFile(ProgressListener progressListener, String filename) {
        // in single-file export the progress listener is additionally updated here
        if (parameters.size() == 1) {
            progressListener.nextFile(filename);
        }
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

    /**
     * A single parameter adds one position per full PAGE_SIZE rows: 25,000 rows give 1 + 25000 /
     * 10000 = 3. With several parameters, each counts as one position.
     */
    @Override
    public int howManyPositions() {
        int result = parameters.size();
        if (result == 1) {
            result += mpService.count(parameters.get(0).getId(), new MatrixFilter()) / PAGE_SIZE;
        }
        return result;
    }

    @Override
    public void setCancelled() {
        cancelled = true;
    }

    public void setMassExporter(MassExporter massExporter) {
        this.massExporter = massExporter;
    }

    /**
     * Uses the first parameter's code, so an empty parameter list throws
     * IndexOutOfBoundsException.
     */
    @Override
    public String getFileName() {
        return parameters.get(0).getCode();
    }

    @Override
    public boolean isMultiProgress() {
        return parameters.size() > 1;
    }

}
