package pl.dormezo.mpp.imports.region;

import java.util.OptionalInt;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;

/**
 * The reader calls this in sheet order: regions, then versions, then schedules. isInterrupted is
 * polled before each sheet and between rows. Row numbers passed in are 1-based spreadsheet rows,
 * while sheet-level failures use row 0. MissingProfileRightsException thrown by
 * processRegionAndGetId aborts the whole import. Any other exception from a region or schedule
 * call is reported through onFailure as EXCEPTION, and the reader moves on to the next row.
 */
public interface RegionExcelProcessor {

  /**
   * Calls data processor that imports region data.
   *
   * @param region     region to import
   * @param sheetName  name of the sheet from which data were read
   * @param rowNo      number of row from which data were read
   * @return id of imported region
   * @throws MissingProfileRightsException when missing rights to save entity
   */
  int processRegionAndGetId(RegionDto region, String sheetName, int rowNo) throws MissingProfileRightsException;

  /**
   * Calls data processor that imports region version data
   *
   * @param version     version to impport
   * @param sheetName   name of the sheet from which data were read
   * @param rowNumber   number row from which data were read
   * @return id of imported version or nothing
   */
  OptionalInt processVersionAndGetId(RegionVersionDto version, String sheetName, int rowNumber);

  /**
   * Calls data processor that imports version schedule data
   *
   * @param schedule    schedule entry to import
   * @param sheetName   name of the sheet from which data were read
   * @param rowNo      number of row from which data were read
   */
  void processSchedule(RegionVersionScheduleDto schedule, String sheetName, int rowNo);

  /**
   * Function allows to halt the import with processor's discretion
   * @return true if import is interrupted and no further processing of data should be continued.
   */
  boolean isInterrupted();

  /**
   * Called on import failure
   *
   * @param sheetName  name of the sheet from which data were read
   * @param rowNo      number of row from which data were read
   * @param errorType  error identifier
   */
  void onFailure(String sheetName, int rowNo, RegionExcelReader.RegionReaderErrorType errorType);

  /**
   * Called on import failure
   *
   * @param sheetName  name of the sheet from which data were read
   * @param rowNo      number of row from which data were read
   * @param errorType  error identifier
   * @param e          exception calling the error
   */
  void onFailure(String sheetName, int rowNo, RegionExcelReader.RegionReaderErrorType errorType, Exception e);
}
