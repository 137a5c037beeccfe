/*
 * Writes all regions to a single timestamped .xlsx file in the temp directory using a
 * RegionExcelExporter, and returns a one-element list holding the bare file name. The file name
 * includes the optional profile, and the exporter receives both that profile and the caller's
 * current profile code. Progress is reported against a fixed step count rather than the number of
 * regions.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.RegionExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;

public class ExcelRegionToFileProcessor extends AbstractReportToFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExcelRegionToFileProcessor.class);

    private String profile;
    private RegionService regionService;

    public ExcelRegionToFileProcessor(String profile, RegionService regionService) {
        this.profile = profile;
        this.regionService = regionService;
    }

    @Override
    public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener, String currentProfileCode) throws IOException {
        log.info("regions export");
        final List<String> createdFiles = new ArrayList<>();

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");
        // When profile is null its part is dropped, giving regions-<timestamp>.xlsx; otherwise it
        // is regions-<profile>-<timestamp>.xlsx, with the timestamp down to milliseconds.
        final String filename = "regions-" + (profile == null ?"":profile+"-") + sdf.format(new Date()) + ".xlsx";

        // The directory and name are joined by plain concatenation, so tempFilesPath must end with
        // a path separator.
        try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
            log.info("adding file: " + filename);

            exporter = new RegionExcelExporter();
            ((RegionExcelExporter) exporter).export(out, regionService, profile, progressListener, currentProfileCode);
        }

        // Only the name is recorded, and only after the stream has closed without an exception.
        createdFiles.add(filename);
        return createdFiles;
    }

    @Override
    public int howManyPositions() {
        // Fixed step count, independent of how many regions are exported.
        return RegionExcelExporter.HOW_MANY_STEPS;
    }
}
