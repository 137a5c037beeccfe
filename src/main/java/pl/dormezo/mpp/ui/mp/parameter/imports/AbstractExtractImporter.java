/*
 * Compares parameter data read from the first sheet of an .xlsx extract with data for the current
 * list, and reports one comparison status per parameter code to the handler. isIncorrectFileFormat
 * checks the sheet name and header cell up front, and importData or importDataFromZipEntry then
 * feed a stream to processParameters. processParameters reads the sheet into importedParameters,
 * lets the subclass fill currentParameters, then walks allParametersCodes to classify each code.
 * Both maps and the code set are instance state shared across these steps, so the reading step
 * must run before the comparison.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.extract.ComparisonStatus;
import pl.dormezo.mpp.mp.api.dto.extract.ExtractComparisonStatus;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

public abstract class AbstractExtractImporter extends AbstractMassImporter implements MassImporter {


    /**
     * Optional; when unset, updateImportStatus records the file status but reports no progress.
     */
    private ProgressListener progressListener;
    /**
     * Not assigned in this class; updateImportStatus passes it plus two to the progress listener.
     */
    protected int howManyParameters;

    /**
     * A TreeSet, so each code is compared once and statuses reach the handler in sorted code
     * order.
     */
    protected Set<String> allParametersCodes = new TreeSet<>();
    /* Zaimportowane parametry z pliku excela */
    private Map<String, ExtractedData> importedParameters = new HashMap<>();
    /* Zaimportowane parametry z listy */
    protected Map<String, ExtractedData> currentParameters = new HashMap<>();
    /**
     * Starts as the file step message and is switched to the comparison step message by
     * compareExtracts, so getStepName reflects how far processing got.
     */
    protected String stepName;


    public AbstractExtractImporter(String uploadedFilename, ImportResultHandler handler) {
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.GLOBAL);
        stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.file");
    }


    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Detail progress is disabled, so the detail listener passed to setDetailProgressListener is
     * ignored.
     */
    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
    }

    @Override
    public boolean showFinishResults() {
        return false;
    }

    @Override
    public String getObjectHeader() {
        return null;
    }

    /**
     * Only names ending in .xlsx are inspected, and every other name returns false. A wrong sheet
     * name or header, or an IOException while reading, records a file error and returns true.
     */
    protected boolean isIncorrectFileFormat(InputStream stream, String filename) {
        if (filename.endsWith(".xlsx")) {
            try {
                XSSFWorkbook workbook = new XSSFWorkbook(stream);
                DataFormatter formatter = new DataFormatter();
                XSSFSheet sheet = workbook.getSheetAt(0);
                Iterator<Row> rowIterator = sheet.iterator();
                Row row = rowIterator.hasNext() ? rowIterator.next() : null;
                workbook.close();
                // A null row means the first sheet has no rows at all, which counts as a wrong
                // format like a bad header.
                if (row == null || invalidFormat(formatter, sheet, row)) {
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                            filename,
                            Messages.message("import.incorrectFileFormat"),
                            false,
                            ImportStatus.FileImportStatus.Phase.VALIDATION,
                            ImportStatus.FileImportStatus.Status.ERROR
                    ));
                    //unknown header
                    return true;
                }
            }
            catch (IOException e) {
                log.error("", e);
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                        filename,
                        Messages.message("import.fileError"),
                        false,
                        ImportStatus.FileImportStatus.Phase.VALIDATION,
                        ImportStatus.FileImportStatus.Status.ERROR
                ));
                return true;
            }
        }
        return false;
    }

    /**
     * Both the sheet name and the formatted first cell of the header row must match the localized
     * messages exactly; StringUtils.equals tolerates a null on either side.
     */
    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
        return !StringUtils.equals(sheet.getSheetName(), Messages.message("parametrization.common.extract.sheet")) ||
                !StringUtils.equals(formatter.formatCellValue(row.getCell(0)), Messages.message("parametrization.common.extract.sheet.code"));
    }

    protected void importDataFromZipEntry(ZipFile zipFile, ZipEntry entry, String fileName) throws IOException {
        // The entry stream is closed by try-with-resources once processParameters returns or
        // throws.
        try (InputStream stream = zipFile.getInputStream(entry)) {
            processParameters(stream);
        }
    }

    protected void importData(String fileName) throws IOException {
        try (FileInputStream stream = new FileInputStream(fileName)) {
            processParameters(stream);
        } catch (FileNotFoundException e) {
            log.warn("could not find file:{}", fileName, e);
        }
    }

    protected void updateImportStatus(String fileName, int totalCount) {
        importStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(fileName, ""));
        if (progressListener != null) {
            progressListener.nextFile(fileName, howManyParameters + 2);
        }
    }

    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {

    }

    private void processParameters(InputStream stream) throws IOException {
        // The order matters: the file fills importedParameters and allParametersCodes, the
        // subclass fills currentParameters, and only then can compareExtracts see both sides.
        readParametersShaFromFile(stream);
        getShaForCurrentList();
        compareExtracts();
    }


    private void compareExtracts() {
        stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.step");
        // The comparison step message is passed in place of a file name, so it shows up as a
        // finished entry and advances the progress listener.
        updateImportStatus(Messages.message("parametrization.common.filters.extract.result.currentStep.name.step.comparison"), 0);
        for (String paramCode : allParametersCodes) {
            ExtractedData inList = currentParameters.get(paramCode);
            ExtractedData inExtract = importedParameters.get(paramCode);
            // For example, a code present only in the sheet gives NOT_IN_LIST, and a code present
            // only in the list gives ONLY_IN_LIST.
            if (Objects.isNull(inList) && Objects.nonNull(inExtract)) {
                ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode, ComparisonStatus.NOT_IN_LIST));
            } else if (Objects.nonNull(inList) && Objects.isNull(inExtract)) {
                ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode, ComparisonStatus.ONLY_IN_LIST));
            } else if (Objects.nonNull(inList) && !inList.equalsSha1AndRegion(inExtract)) {
                ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode, inList.getSha().equals(inExtract.getSha()) ? ComparisonStatus.EQUAL_DIFF_REGION : ComparisonStatus.DIFF));
            } else {
                ((ExtractImportHandler) handler).addStatus(new ExtractComparisonStatus(paramCode, ComparisonStatus.EQUAL));
            }
        }
    }

    private void readParametersShaFromFile(InputStream stream) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            DataFormatter formatter = new DataFormatter();
            XSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            // The first row is the header that isIncorrectFileFormat checked, so it is skipped.
            if (rowIterator.hasNext()) {
                rowIterator.next();
            }
            String parameterCode;
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                parameterCode = formatter.formatCellValue(row.getCell(0));
                // Column 0 is the code, and columns 1 and 2 go to ExtractedData as formatted text.
                // A repeated code overwrites the earlier row, so the last row for a code wins.
                importedParameters.put(parameterCode, new ExtractedData(parameterCode, formatter.formatCellValue(row.getCell(1)), formatter.formatCellValue(row.getCell(2))));
                allParametersCodes.add(parameterCode);
            }
        }
    }

    /**
     * Runs after the sheet has been read. The comparison iterates allParametersCodes only, so
     * codes placed in currentParameters are classified only if they are also in that set.
     */
    protected abstract void getShaForCurrentList();
    public String getStepName() {
        return stepName;
    }
}
