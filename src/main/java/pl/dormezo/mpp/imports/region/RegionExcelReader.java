/*
 * Reads an XLSX workbook whose first three sheets hold regions, versions and schedules, and feeds
 * them to a RegionExcelProcessor in that fixed order. Each stage runs only if the previous one
 * saved something. The region extractor returns a map from region identifier to database id that
 * the version extractor needs, and the version map in turn drives the schedule extractor. The
 * processor's interrupted flag is checked before each stage, so a stopped import skips the
 * remaining sheets.
 */
package pl.dormezo.mpp.imports.region;

import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import javax.validation.constraints.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;

@Slf4j
public class RegionExcelReader {

    private static final int REGIONS_SHEET_INDEX = 0;
    private static final int VERSIONS_SHEET_INDEX = 1;
    private static final int SCHEDULES_SHEET_INDEX = 2;


    /**
     * Error kinds that the sheet extractors pass to RegionExcelProcessor.onFailure.
     */
    public enum RegionReaderErrorType {EXCEPTION, MISSING_REGION, MISSING_REGIONS, MISSING_VERSION, MISSING_VERSIONS,
        MISSING_ACTIVE_VERSION, INCORRECT_SCHEDULE_DATE}

    void loadData(@NotNull InputStream xlsInputStream, @NotNull RegionExcelProcessor processor) throws IOException, MissingProfileRightsException {
        // The workbook is closed when loading ends, including when a MissingProfileRightsException
        // from the region stage escapes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsInputStream)) {
            log.debug("loading region data from excel");
            if (processor.isInterrupted()) {
                return;
            }

            final var sheetDataExtractor = new RegionSheetDataExtractor(processor);

            sheetDataExtractor.extract(workbook.getSheetAt(REGIONS_SHEET_INDEX))
                    .ifPresent(savedRegions -> importVersionAndSchedule(processor, workbook, savedRegions));

            log.debug("region data from excel loaded");
        }

    }

    private void importVersionAndSchedule(@NotNull RegionExcelProcessor processor, XSSFWorkbook workbook, Map<RegionIdentifier, Integer> savedRegionsToIdMapping) {
        if (processor.isInterrupted()) {
            return;
        }
        final var versionSheetDataExtractor = new RegionVersionSheetDataExtractor(processor);

        versionSheetDataExtractor.extract(workbook.getSheetAt(VERSIONS_SHEET_INDEX), savedRegionsToIdMapping)
                .ifPresent(savedVersions -> importSchedule(processor, workbook, savedVersions));
    }

    private void importSchedule(@NotNull RegionExcelProcessor processor, XSSFWorkbook workbook, Map<RegionVersionIdentifier, Integer> savedVersionsToIdMapping) {
        if (processor.isInterrupted()) {
            return;
        }
        final var scheduleSheetDataExtractor = new RegionVersionScheduleSheetDataExtractor(processor);
        scheduleSheetDataExtractor.extract(workbook.getSheetAt(SCHEDULES_SHEET_INDEX), savedVersionsToIdMapping);
    }

}
