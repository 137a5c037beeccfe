/*
 * Writes one extract file listing the selected functions, one row per function with its code,
 * digest and region code. Each id is loaded through the cache manager, and the rows are ordered by
 * function code before ExtractParameterExporter writes them. The same constant is used as the file
 * name on disk, as the returned file name and as the name from getFileName. A cancel flag, which
 * another thread can set, is checked after each row and ends the run with InterruptedException.
 */
package pl.dormezo.mpp.ui.mp.function.export;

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
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.export.ExtractParameterExporter;

public class ExtractFunctionToFileProcessor implements ReportToFileProcessor {
    private static final Logger log = LoggerFactory.getLogger(ExtractFunctionToFileProcessor.class);
    private static final String EXTRACT_FUNCTIONS_FILE_NAME = "extract_functions_";

    private Set<Integer> selectedIds;
    private FunctionCacheManager service;
    /**
     * Volatile, so a setCancelled call from another thread is seen by the loop in
     * createReportAsFile.
     */
    private volatile boolean cancelled;


    public ExtractFunctionToFileProcessor(List<Integer> selectedIds, FunctionCacheManager mpService) {
        // Copying into a TreeSet drops duplicate ids and walks them in ascending order, so
        // howManyPositions counts distinct ids.
        this.selectedIds = new TreeSet<>(selectedIds);
        this.service = mpService;
    }

    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener,
                                           String currentProfileCode) throws IOException, InterruptedException {
        log.info("functions extract export");
        List<String> createdFiles = new ArrayList<>();

        // The path is plain string concatenation, so tempFilesPath must already end with a
        // separator. The stream is closed by try-with-resources even when cancellation throws.
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + EXTRACT_FUNCTIONS_FILE_NAME))) {

            ExtractParameterExporter exporter = new ExtractParameterExporter();
            exporter.initWithStyleAndHeader(out);


            // Keyed by code, so rows come out in code order. If two ids share a code, the later
            // one replaces the earlier and only one row is written for that code.
            SortedMap<String, FunctionDto> selectedParamMap = new TreeMap<>();
            for (Integer fid : selectedIds) {
                FunctionDto f = service.get(fid);
                selectedParamMap.put(f.getCode(), f);
            }
            Collection<FunctionDto> sorted = selectedParamMap.values();

            for (FunctionDto f : sorted) {
                progressListener.nextFile(f.getCode());
                ExtractedData param = new ExtractedData(f.getCode(), f.getDigest(), f.getRegionCode());
                exporter.addParameterAsNewRow(param);
                // Checked after the row is added, so the current function is still written. When
                // this throws, exporter.finish is skipped and the name is not added to the result.
                if (cancelled == true) {
                    throw new InterruptedException();
                }
            }

            exporter.finish();
        }
        // Only the bare file name is returned, not the full path under tempFilesPath.
        createdFiles.add(EXTRACT_FUNCTIONS_FILE_NAME);
        return createdFiles;
    }

    public int howManyPositions() {
        return selectedIds.size();
    }

    public void setCancelled() {
        this.cancelled = true;
    }

    @Override
    public String getFileName() {
        return EXTRACT_FUNCTIONS_FILE_NAME;
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }
}
