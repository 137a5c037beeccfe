/*
 * Reads the schedules sheet row by row and saves each entry through the processor. Each entry is
 * linked to a version id looked up in the map produced by the version stage. A row gives profile,
 * region, version number and a start date in yyyy-MM-dd form. A row whose version was not saved is
 * reported as MISSING_VERSION, an unparsable date as INCORRECT_SCHEDULE_DATE, and any other
 * exception as EXCEPTION. Processing stops between rows once the processor is interrupted.
 */
package pl.dormezo.mpp.imports.region;

import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

@Slf4j
class RegionVersionScheduleSheetDataExtractor extends AbstractDataExtractor {

    /**
     * SimpleDateFormat keeps internal state, so each extractor owns its own instance.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    RegionVersionScheduleSheetDataExtractor(RegionExcelProcessor processor) {
        super(processor);
    }

    void extract(XSSFSheet scheduleSheet, Map<RegionVersionIdentifier, Integer> savedVersions) {
        log.debug("extracting schedule from schedule sheet");
        Iterator<Row> scheduleIterator = getDataIterator(scheduleSheet);
        while (!processor.isInterrupted() && scheduleIterator.hasNext()) {
            extractSchedule(processor, scheduleIterator.next(), savedVersions);
        }
        log.debug("extracting schedule from schedule sheet finished");
    }

    private void extractSchedule(RegionExcelProcessor processor, Row from, Map<RegionVersionIdentifier, Integer> savedVersions) {
        String[] values = readNValuesFrom(4, from);
        log.debug("extracted schedule entry:{}", (Object) values);

        int rowNo = from.getRowNum() + 1;
        String sheetName = from.getSheet().getSheetName();
        try {
            saveSchedule(values, sheetName, rowNo, processor, savedVersions);
        } catch (Exception e) {
            processor.onFailure(sheetName, rowNo, RegionExcelReader.RegionReaderErrorType.EXCEPTION, e);
        }
    }

    private void saveSchedule(
            String[] values,
            String sheetName,
            int rowNo,
            RegionExcelProcessor processor,
            Map<RegionVersionIdentifier, Integer> savedVersions
    ) {
        final var profileCode = values[0];
        final var regionCode = values[1];
        final var versionNumber = values[2];

        // The key is built from the raw cell text, so the lookup succeeds only if it equals the
        // identifier the version stage stored.
        val versionId = savedVersions.get(createVersionIdentifier(profileCode, regionCode, versionNumber));
        if (versionId == null) {
            processor.onFailure(sheetName, rowNo, RegionExcelReader.RegionReaderErrorType.MISSING_VERSION);
            return;
        }

        RegionVersionScheduleDto scheduleEntry = new RegionVersionScheduleDto();
        scheduleEntry.setRegionVersionId(versionId);
        try {
            // parse reads a leading yyyy-MM-dd date and can ignore trailing text; text it cannot
            // read throws ParseException, which is handled below.
            scheduleEntry.setValidFrom(dateFormatter.parse(values[3]));
            processor.processSchedule(scheduleEntry, sheetName, rowNo);
        } catch (ParseException e1) {
            processor.onFailure(sheetName, rowNo, RegionExcelReader.RegionReaderErrorType.INCORRECT_SCHEDULE_DATE, e1);
        }
    }

    private RegionVersionIdentifier createVersionIdentifier(String profileCode, String regionCode, String versionNumber) {
        return new RegionVersionIdentifier(profileCode, regionCode, versionNumber);
    }
}
