/*
 * Receives each region, version and schedule row read from an uploaded region workbook. It passes
 * each row to MassRegionImportService and records a per-row done or failed entry in the shared
 * ImportStatus. Region and version imports carry the matching override flag, and region rows are
 * first checked for import and write rights on their profile. Every status entry is keyed by the
 * file's base name and a "sheet - row" id. The reader stops early once the same ImportStatus
 * reports itself interrupted.
 */
package pl.dormezo.mpp.imports.region;

import static pl.dormezo.mpp.utils.Messages.message;

import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.io.FilenameUtils;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

@Slf4j
@AllArgsConstructor
class MassRegionProcessor implements RegionExcelProcessor {

    /**
     * Full path or name of the uploaded file; only its base name goes into status entries, e.g.
     * "regions.xlsx" from "/tmp/in/regions.xlsx".
     */
    private String fileName;
    private ImportStatus importStatus;

    private OverrideActionConfiguration overrideConfiguration;

    private MassRegionImportService regionImportService;

    @Override
    public int processRegionAndGetId(RegionDto regionDto, String xlsSheetName, int xlsRowNumber) throws MissingProfileRightsException {
        // The rights check runs before any write, so a profile without rights gets no import and
        // no status entry, and the exception propagates instead of being recorded as a row
        // failure.
        if (regionImportService.hasNoImportAndWriteRights(regionDto.getProfileCode())) {
            throw new MissingProfileRightsException(regionDto.getProfileCode(), MissingProfileRightsException.ProfileRight.WRITE);
        }
        val regionId = regionImportService.importRegion(regionDto, overrideConfiguration.isOverrideRegions());
        // Status is added only after the import has returned, so an import that throws leaves this
        // row to be reported by the caller through onFailure.
        importStatus.addFileStatus(createDoneImportStatus(xlsSheetName, xlsRowNumber));
        return regionId;
    }

    @Override
    public OptionalInt processVersionAndGetId(RegionVersionDto versionDto, String xlsSheetName, int xlsRowNumber) {
        val versionId = regionImportService.importRegionVersion(versionDto, overrideConfiguration.isOverrideVersions());
        importStatus.addFileStatus(createDoneImportStatus(xlsSheetName, xlsRowNumber));
        // A null id from the service becomes an empty OptionalInt, yet the row is still recorded
        // as done.
        return versionId == null ? OptionalInt.empty() : OptionalInt.of(versionId);
    }

    private ImportStatus.FileImportStatus createDoneImportStatus(String xlsSheetName, int xlsRowNumber) {
        return ImportStatus.FileImportStatus.createDoneImport(FilenameUtils.getName(fileName), getRowId(xlsSheetName, xlsRowNumber));
    }

    @Override
    public void processSchedule(RegionVersionScheduleDto scheduleDto, String xlsSheetName, int xlsRowNumber) {
        regionImportService.importSchedule(scheduleDto);
        importStatus.addFileStatus(createDoneImportStatus(xlsSheetName, xlsRowNumber));

    }


    @Override
    public void onFailure(String xlsSheetName, int xlsRowNumber, RegionExcelReader.RegionReaderErrorType errorType) {
        onFailure(xlsSheetName, xlsRowNumber, errorType, null);
    }

    @Override
    public void onFailure(String xlsSheetName, int xlsRowNumber, RegionExcelReader.RegionReaderErrorType errorType, Exception exc) {
        String rowId = getRowId(xlsSheetName, xlsRowNumber);
        String baseFileName = FilenameUtils.getName(fileName);
        // Each listed error type becomes one failed entry. The missing-region and missing-version
        // messages embed the row number, while the plural and active-version messages do not. Any
        // type not listed here reaches the default branch and throws.
        switch (errorType) {
            case EXCEPTION -> {
                log.error("", exc);
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(baseFileName, rowId, exc.getMessage()));
            }
            case MISSING_REGION ->
                    importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(baseFileName, rowId, message("region.import.noRegionError", xlsRowNumber)));

            case MISSING_VERSION ->
                    importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(baseFileName, rowId, message("region.import.noRegionVersionError", xlsRowNumber)));
            case MISSING_VERSIONS ->
                    importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(baseFileName, rowId, message("region.import.no.region.versions")));
            case MISSING_ACTIVE_VERSION ->
                    importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(baseFileName, rowId, message("region.import.missing.active.versions")));
            case INCORRECT_SCHEDULE_DATE -> {
                log.error("", exc);
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(baseFileName, rowId, message("region.import.incorrectDate", xlsRowNumber)));
            }
            default ->
                    throw new UnsupportedOperationException("Support for error type " + errorType + " has not been implemented");
        }

    }

    @Override
    public boolean isInterrupted() {
        return importStatus.isInterrupted();
    }


    /**
     * Builds the row id, e.g. sheet "Regions" and row 5 give "Regions - 5".
     */
    private String getRowId(String sheetName, int rowNo) {
        return sheetName + " - " + rowNo;
    }

}
