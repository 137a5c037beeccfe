/*
 * Reads a zip of function definitions and bodies into FunctionDto objects keyed by body file name.
 * deserialize walks the entries once: spreadsheet definitions, parsed row by row from the first
 * sheet, and body files both feed one FunctionBlockBuilder, which copes with either arriving
 * first. Each row also records the body file name from its FUNCTION column, and after the walk
 * those names are looked up by code to build the result. Definition files that fail are reported
 * through ImportStatus and the walk goes on.
 */
package pl.dormezo.mpp.superpack.imports.function;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.function.HeaderName;
import pl.dormezo.mpp.imports.ExcelRowValuesHolder;
import pl.dormezo.mpp.imports.FunctionExcelRowValuesHolder;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.function.CorrectFileSuffixes;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

public class FunctionDeserializer {

    private static final Logger log = LoggerFactory.getLogger(FunctionDeserializer.class);
    private final FunctionBlockBuilder functionBuilder;
    /**
     * Body file names in the order their rows were read; duplicates collapse to one.
     */
    private final Set<String> functionBodyFileNames;

    public FunctionDeserializer(Collection<RegionDto> allRegions, Collection<RegionVersionDto> activeVersions, ImportTagUtils importTagUtils) {
        this.functionBuilder = new FunctionBlockBuilder(allRegions, activeVersions, importTagUtils);
        functionBodyFileNames = new LinkedHashSet<>();
    }


    public Map<String, FunctionDto> deserialize(ZipFile zipFile, ImportStatus importStatus) throws IOException {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            // Interruption is checked before each entry and discards everything gathered so far by
            // returning an empty map.
            if (importStatus.isInterrupted()) {
                return Collections.emptyMap();
            }
            try (InputStream stream = zipFile.getInputStream(entry)) {
                String entryName = entry.getName();
                // A definition entry that ImportStatus does not accept is skipped, unless it also
                // passes the body-name check below.
                if (isDefinition(entryName) && importStatus.fileIsValid(entryName)) {
                    extractFunctionDefinition(importStatus, stream, entryName);
                } else if (isBody(entryName)) {
                    // Directories are dropped before the extension, so an entry "bodies/calc.src"
                    // supplies the body of function code "calc".
                    extractFunctionBody(stream, getFunctionCodeFromFilename(Paths.get(entryName).getFileName()));
                }
            }
        }
        // Conversion waits until every entry is read, since a body file may come before or after
        // its definition.
        return convertExtractedFunctions(importStatus);
    }

    private boolean isDefinition(String entryName) {
        return entryName.endsWith(CorrectFileSuffixes.DEFINITION.getSuffix());
    }

    /**
     * An ImportException from the workbook becomes an ERROR status for that entry, so the walk
     * continues; an IOException still propagates out of deserialize.
     */
    private void extractFunctionDefinition(ImportStatus importStatus, InputStream stream, String entryName) throws IOException {
        try {
            extractFunctionDefinition(stream);
        } catch (ImportException e) {
            log.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(entryName, Messages.message("parametrization.functions.import.incorrect.all.data"), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        }
    }

    private void extractFunctionDefinition(InputStream stream) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            Iterator<Row> rowIterator = getRowIterator(workbook);
            // This IllegalStateException is not caught by the wrapper above, so an empty sheet
            // ends deserialize with it.
            if (!rowIterator.hasNext()) {
                throw new IllegalStateException("excel file has 0 rows!");
            }

            int functionCount = 0;
            int errorsCount = 0;

            // The first row is always taken as the header row, mapping column index to header
            // text.
            List<String> headers = getHeaders(formatter, rowIterator.next());
            while (rowIterator.hasNext()) {
                functionCount++;
                Row row = rowIterator.next();
                ExcelRowValuesHolder valuesHolder = new FunctionExcelRowValuesHolder();
                // Columns past the last header are ignored, and missing cells become "".
                // Headers are read by column index, so a gap in the header row keeps later
                // headers on their own columns.
                for (int i = 0; i < headers.size(); i++) {
                    Cell cell = row.getCell(i);
                    valuesHolder.saveCell(headers.get(i), cell == null ? "" : formatter.formatCellValue(cell));
                }

                // A row failing with ImportException is counted but not fatal, so other rows of
                // the same file still load.
                try {
                    saveFunctionDefinition(valuesHolder);
                } catch (ImportException e) {
                    log.error("", e);
                    errorsCount++;
                }
            }
            // Only a file where every row failed is rejected; a sheet with just a header row gives
            // 0 of 0 and is rejected too.
            if (allFunctionsHaveErrors(functionCount, errorsCount)) {
                throw new ImportException(Messages.message("parametrization.functions.import.incorrect.all.data"));
            }
        }
    }

    private Iterator<Row> getRowIterator(XSSFWorkbook workbook) {
        // Only the first sheet is read; any other sheets are ignored.
        XSSFSheet sheet = workbook.getSheetAt(0);
        return sheet.iterator();
    }

    private void saveFunctionDefinition(ExcelRowValuesHolder valuesHolder) {
        FunctionBlockBuilder.FunctionDefinitionWrapper definitionWrapper = new FunctionBlockBuilder.FunctionDefinitionWrapper();
        definitionWrapper.setCode(valuesHolder.getCellValue(HeaderName.NAME.toString()));
        definitionWrapper.setType(valuesHolder.getCellValue(HeaderName.TYPE.toString()));
        definitionWrapper.setRegion(valuesHolder.getCellValue(HeaderName.REGION.toString()));
        definitionWrapper.setCategories(valuesHolder.getCellValue(HeaderName.CATEGORIES.toString()));
        definitionWrapper.setArgumentsSignatureList(valuesHolder.getCellValue(HeaderName.FUNCTION_ARGS.toString()));
        definitionWrapper.setLoglevel(valuesHolder.getCellValue(HeaderName.LOG_LEVEL.toString()));
        definitionWrapper.setDescription(valuesHolder.getCellValue(HeaderName.DESCRIPTION.toString()));

        // The FUNCTION column names the body file; it is recorded before addDefinition, so a row
        // whose definition throws still has its file name checked at conversion.
        functionBodyFileNames.add(valuesHolder.getCellValue(HeaderName.FUNCTION.toString()));

        functionBuilder.addDefinition(definitionWrapper);
    }

    private boolean isBody(String entryName) {
        return FunctionImplementationFilesUtil.isValidFileName(entryName);
    }

    private String getFunctionCodeFromFilename(Path filenamePath) {
        String filename = filenamePath.toString();
        return getFunctionCodeFromFilename(filename);
    }

    private String getFunctionCodeFromFilename(String functionBodyFileName) {
        // A name without a '.' makes lastIndexOf return -1, and the whole name is then used.
        int dotIndex = functionBodyFileName.lastIndexOf('.');
        return dotIndex < 0 ? functionBodyFileName : functionBodyFileName.substring(0, dotIndex);
    }

    private List<String> getHeaders(DataFormatter dataFormatter, Row headerRow) {
        List<String> headers = new ArrayList<>();
        // getLastCellNum is one past the last cell index and -1 for a row with no cells, so an
        // empty header row gives no headers and no row values are saved.
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            Cell cell = headerRow.getCell(i);
            headers.add(cell == null ? "" : dataFormatter.formatCellValue(cell));
        }
        return headers;
    }


    private boolean allFunctionsHaveErrors(int howMany, int howManyErrors) {
        return howMany == howManyErrors;
    }

    /**
     * The whole body is decoded as UTF-8; if reading fails the error is logged and the function
     * keeps whatever body it had.
     */
    private void extractFunctionBody(InputStream stream, String functionCode) {
        try (StringWriter writer = new StringWriter()) {
            IOUtils.copy(stream, writer, StandardCharsets.UTF_8);
            saveFunctionBody(functionCode, writer.toString());
        } catch (IOException e) {
            log.error("could not read body of " + functionCode, e);
        }
    }

    private void saveFunctionBody(String functionCode, String functionBody) {
        functionBuilder.addBody(functionCode, functionBody);
    }

    /**
     * Keys are body file names from the FUNCTION column, not function codes; each is resolved by
     * dropping its extension, e.g. "calc.src" looks up code "calc".
     */
    private Map<String, FunctionDto> convertExtractedFunctions(ImportStatus importStatus) {
        Map<String, FunctionDto> fileNameToFunctionMapping = new HashMap<>();
        for (String functionFileName : functionBodyFileNames) {
            FunctionDto function = functionBuilder.getFunction(getFunctionCodeFromFilename(functionFileName));
            // A name with no function in the builder gets an ERROR status and is left out of the
            // result.
            if (function == null) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(functionFileName, Messages.message("parametrization.functions.import.missing.function.definition"), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
            } else {
                fileNameToFunctionMapping.put(functionFileName, function);
            }
        }
        return fileNameToFunctionMapping;
    }


}
