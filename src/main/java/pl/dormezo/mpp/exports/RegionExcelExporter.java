/*
 * Writes region data into a workbook with three sheets: regions, their versions and their validity
 * schedules, with each row tagged by the region's profile code and code. export fetches the
 * regions once and fills the sheets in that order. After each sheet it reports progress to the
 * listener, and at the end it writes the workbook to the stream. The private writers fetch
 * versions and schedules per region from the RegionService kept in a field.
 */
package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.utils.Messages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.DateUtil;

public class RegionExcelExporter extends AbstractExcelExporter {

    /**
     * Matches the three nextFile calls made by export.
     */
    public static final int HOW_MANY_STEPS = 3;

    /**
     * Set at the start of export; the version and schedule writers rely on it already being set.
     */
    private RegionService regionService;

    /**
     * After a cancellation, each writer stops at its first data row, so later sheets get only
     * headers; every nextFile call and the final write still happen.
     */
    public void export(FileOutputStream out, RegionService regionService, String profile, ProgressListener progressListener, String currentProfileCode) throws IOException {
        this.regionService = regionService;

        // All three sheets are driven by this single list, so they cover the same regions.
        List<RegionDto> regions = regionService.getAllRegions(profile, currentProfileCode);
        writeRegions(regions);
        progressListener.nextFile(Messages.message("region.excel.regionSheet"));

        writeRegionVersions(regions);
        progressListener.nextFile(Messages.message("region.excel.regionVersionSheet"));

        writeRegionSchedule(regions);
        progressListener.nextFile(Messages.message("region.excel.regionScheduleSheet"));

        workBook.write(out);
    }

    private void writeRegions(List<RegionDto> regions) {
        Sheet sheet = workBook.createSheet(Messages.message("region.excel.regionSheet"));
        initColumnsWidth(3, sheet);

        // Row 0 holds the header, so data rows start at index 1.
        int i = 0;
        Row header = sheet.createRow(i++);
        int j = 0;
        createHeaderCell(j++, Messages.message("region.excel.regionSheet.profileCode"), header);
        createHeaderCell(j++, Messages.message("region.excel.regionSheet.regionCode"), header);
        createHeaderCell(j, Messages.message("region.excel.regionSheet.regionDescription"), header);

        for (RegionDto region : regions) {
            // Checked before each data row; returning keeps the rows already written.
            if (isCancelled()) return;

            createRow(sheet, i++, region.getProfileCode(), region.getCode(), region.getDescription());
        }
    }

    private void writeRegionVersions(List<RegionDto> regions) {
        Sheet sheet = workBook.createSheet(Messages.message("region.excel.regionVersionSheet"));
        initColumnsWidth(5, sheet);

        int i = 0;
        Row header = sheet.createRow(i++);
        int j = 0;
        createHeaderCell(j++, Messages.message("region.excel.regionVersionSheet.profileCode"), header);
        createHeaderCell(j++, Messages.message("region.excel.regionVersionSheet.regionCode"), header);
        createHeaderCell(j++, Messages.message("region.excel.regionVersionSheet.versionNumber"), header);
        createHeaderCell(j++, Messages.message("region.excel.regionVersionSheet.versionDescription"), header);
        createHeaderCell(j, Messages.message("region.excel.regionVersionSheet.versionActive"), header);

        for (RegionDto region : regions) {
            // One service call per region. The cancel check runs only when a version exists, so a
            // region without versions is still queried after cancellation.
            for (RegionVersionDto version : regionService.getRegionVersionToExport(region.getId())) {
                if (isCancelled()) return;

                // i keeps counting across regions: two regions with three versions each fill rows
                // 1 to 6. The active flag is stored as the text true or false.
                createRow(sheet, i++, region.getProfileCode(), region.getCode(), version.getNumber(), version.getDescription(), Boolean.toString(version.isActive()));
            }
        }
    }

    private void writeRegionSchedule(List<RegionDto> regions) {
        Sheet sheet = workBook.createSheet(Messages.message("region.excel.regionScheduleSheet"));
        initColumnsWidth(5, sheet);

        int i = 0;
        Row header = sheet.createRow(i++);
        int j = 0;
        createHeaderCell(j++, Messages.message("region.excel.regionScheduleSheet.profileCode"), header);
        createHeaderCell(j++, Messages.message("region.excel.regionScheduleSheet.regionCode"), header);
        createHeaderCell(j++, Messages.message("region.excel.regionScheduleSheet.versionNumber"), header);
        createHeaderCell(j, Messages.message("region.excel.regionScheduleSheet.validFrom"), header);

        for (RegionDto region : regions) {
            for (RegionVersionScheduleDto schedule : regionService.getRegionSchedule(region.getId())) {
                if (isCancelled()) return;

                // DateUtil.printTime turns the validity start into text, so the cell holds a
                // string rather than a date value.
                createRow(sheet, i++, region.getProfileCode(), region.getCode(), schedule.getNumber(), DateUtil.printTime(schedule.getValidFrom()));
            }
        }
    }

    /**
     * Value k goes to column k, so the argument order must match the header order of the sheet.
     */
    private void createRow(Sheet sheet, int i, String... cellValues) {
        Row row = sheet.createRow(i);

        for (int j = 0; j < cellValues.length; j++) {
            createDataCell(j, cellValues[j], row);
        }
    }
}
