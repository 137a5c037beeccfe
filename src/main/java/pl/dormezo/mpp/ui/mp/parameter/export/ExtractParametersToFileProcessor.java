/*
 * Writes an extract of the selected parameters into one spreadsheet in the temp folder. The
 * constructor removes duplicate ids. createReportAsFile loads every definition, keys them by code
 * so that rows come out in code order, and appends the extract that ParameterManager returns for
 * each one through ExtractParameterExporter. Cancellation is checked after each row and ends the
 * run with InterruptedException.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;

/**
 * Parameters extract processor to store in one excel file. One row for one parameter, sorted by code.
 */
public class ExtractParametersToFileProcessor implements ReportToFileProcessor {
    private static final Logger log = LoggerFactory.getLogger(ExtractParametersToFileProcessor.class);
    private static final String EXTRACT_PARAMETERS_FILE_NAME = "extract_parameters_";

    private Set<Integer> selectedIds;
    private ParameterManager parameterManager;
    private MpService mpService;
    private volatile boolean cancelled;

    public ExtractParametersToFileProcessor(List<Integer> selectedIds, ParameterManager parameterManager, MpService mpService) {
        // The TreeSet drops duplicate ids; the order of the rows is set later by the code-keyed
        // map, not by id.
        this.selectedIds = new TreeSet<>(selectedIds);
        this.parameterManager = parameterManager;
        this.mpService = mpService;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener, String currentProfileCode) throws IOException, InterruptedException {
        log.info("parameters extract export");
        List<String> createdFiles = new ArrayList<>();
        // The name is fixed, so every run writes to the same file in tempFilesPath, which must end
        // with a separator.
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + EXTRACT_PARAMETERS_FILE_NAME))) {
            ExtractParameterExporter exporter = new ExtractParameterExporter();
            exporter.initWithStyleAndHeader(out);

            // Keyed by code, e.g. ids 7 and 3 with codes "B" and "A" give rows A then B; if two
            // parameters share a code, only the one loaded last is kept.
            SortedMap<String, ParameterDto> selectedParamMap = new TreeMap<>();
            for (Integer pid : selectedIds) {
                ParameterDto p = mpService.getParameterDefinition(pid);
                selectedParamMap.put(p.getCode(), p);
            }
            Collection<ParameterDto> sorted = selectedParamMap.values();
            for (ParameterDto p : sorted) {
                // Progress is reported once per parameter, using its code.
                progressListener.nextFile(p.getCode());
                ExtractedData param = parameterManager.getParameterExtract(p.getId());
                exporter.addParameterAsNewRow(param);
                // Checked after the row has been written; the exception leaves the try block
                // before finish is called.
                if (cancelled) {
                    throw new InterruptedException();
                }
            }
            exporter.finish();
        }
        createdFiles.add(EXTRACT_PARAMETERS_FILE_NAME);
        return createdFiles;
    }


    @Override
    public int howManyPositions() {

        // One less than the number of distinct ids, e.g. 5 ids give 4 and an empty selection gives
        // -1.
        return selectedIds.size() - 1;
    }


    @Override
    public void setCancelled() {
        cancelled = true;
    }

    @Override
    public String getFileName() {
        return EXTRACT_PARAMETERS_FILE_NAME;
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }

}
