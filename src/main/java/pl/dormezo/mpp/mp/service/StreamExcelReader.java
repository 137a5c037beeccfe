package pl.dormezo.mpp.mp.service;

import java.io.InputStream;
import java.util.Map;

/** Streaming (SAX) reader of the XML parts of an XLSX file. */
public interface StreamExcelReader {

    void processStream(InputStream sheetInputStream, String[] sharedStringsTable, int startRow, ExcelRowHandler onRowHandler);

    /** Sheet name to relationship id. */
    Map<String, String> readSheetName2Ids(InputStream workbookInputStream);

    String[] readSharedStringsTable(InputStream sharedStringsInputStream);

    int countDataRows(InputStream dataSheetInputStream);
}
