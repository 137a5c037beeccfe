/*
 * Base for extractors that read the rows of an XSSF sheet below its header row. Cell values come
 * back as formatted strings through one DataFormatter per extractor, and the class also builds
 * RegionIdentifiers. Subclasses in the package reach the RegionExcelProcessor through the shared
 * field.
 */
package pl.dormezo.mpp.imports.region;

import io.oblevik.runtime.model.region.RegionIdentifier;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import pl.dormezo.mpp.imports.ExcelUtils;

abstract class AbstractDataExtractor {

    final RegionExcelProcessor processor;
    private final DataFormatter formatter;

    AbstractDataExtractor(RegionExcelProcessor processor) {
        this.processor = processor;
        formatter = new DataFormatter();
    }

    Iterator<Row> getDataIterator(XSSFSheet sheet) {
        Iterator<Row> iterator = sheet.iterator();
        // Consumes the first row as the header before handing the iterator back; on a sheet with
        // no rows this next call throws NoSuchElementException.
        iterator.next();
        return iterator;
    }

    String[] readNValuesFrom(int cellCount, Row row) {
        return ExcelUtils.extractAndFormatCellValues(cellCount, row, formatter);
    }

    RegionIdentifier getRegionIdentifier(String profileCode, String regionCode) {
        return new RegionIdentifier(profileCode, regionCode);
    }
}
