/*
 * Spring service that passes spreadsheet parsing to StreamExcelReader. The sheet lookup maps sheet
 * names to ids and fails with MissingExcelSheetImportException for an unknown name. readData and
 * readConfig each load the shared-strings table first, then stream the sheet into a fresh row
 * handler. Data rows read scopes through handler.getScopeDefinition. For scopes to reach test
 * cases, readConfig has to run on the same handler before readData, and the handler must keep what
 * setScopeDefinition receives.
 */
package pl.dormezo.mpp.mp.service.test;

import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.StreamExcelReader;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Service
public class TestElementImportServiceImpl implements TestElementImportService {

  private static final Logger log = LoggerFactory.getLogger(TestElementImportServiceImpl.class);
  private StreamExcelReader streamExcelReader;
  private PerspectiveProvider perspectiveProvider;
  private DomainCacheService dcService;

  @Autowired
  public TestElementImportServiceImpl(StreamExcelReader streamExcelReader, DomainCacheService dcService, PerspectiveProvider perspectiveProvider) {
    this.streamExcelReader = streamExcelReader;
    this.perspectiveProvider = perspectiveProvider;
    this.dcService = dcService;
  }

  @Override
  public String validateExcelBySheetName(InputStream workbookStream, String sheetName) {
    Map<String, String> sheetsNameAndIds = streamExcelReader.readSheetName2Ids(workbookStream);
    // The key check comes first so that a missing sheet raises the import exception rather than
    // returning null.
    if (!sheetsNameAndIds.containsKey(sheetName)) {
      throw new MissingExcelSheetImportException(sheetName);
    }
    return sheetsNameAndIds.get(sheetName);
  }

  @Override
  public int countDataRows(InputStream dataSheetStream) {
    return streamExcelReader.countDataRows(dataSheetStream);
  }

  @Override
  public void readData(InputStream dataSheetStream, InputStream sharedStringsStream, TestElementReadingHandler handler, int total, String profileCode) {
    // Sheet cells can refer to shared strings by index, so the whole table is loaded before any
    // row is processed.
    String[] sharedStringsTable = streamExcelReader.readSharedStringsTable(sharedStringsStream);
    // A new handler per call means headers, counters and state never carry over between reads.
    ReadDataEntryRowHandlerImpl readDataEntryRowHandlerImpl = new ReadDataEntryRowHandlerImpl(total, profileCode, handler, dcService, perspectiveProvider);
    streamExcelReader.processStream(dataSheetStream, sharedStringsTable, 1, readDataEntryRowHandlerImpl);
  }

  @Override
  public void readConfig(InputStream dataSheetStream, InputStream sharedStringsStream, TestElementReadingHandler handler) {
    String[] sharedStringsTable = streamExcelReader.readSharedStringsTable(sharedStringsStream);
    ReadConfigEntryRowHandlerImpl readConfigEntryRowHandlerImpl = new ReadConfigEntryRowHandlerImpl(handler);
    streamExcelReader.processStream(dataSheetStream, sharedStringsTable, 1, readConfigEntryRowHandlerImpl);
  }
}
