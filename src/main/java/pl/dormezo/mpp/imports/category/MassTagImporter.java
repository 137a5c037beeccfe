/*
 * Supplies the AbstractMassCategoryImport hooks for tag spreadsheets in .xlsx format. A workbook
 * passes validation only when its first sheet's name and the text of that sheet's first cell
 * appear in configured message lists; failures are recorded in importStatus. Each tag is passed to
 * CategoryImportFacade with overwriting enabled. Progress goes to an optional ProgressListener,
 * and detail progress is not offered.
 */
package pl.dormezo.mpp.imports.category;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pl.dormezo.mpp.imports.AbstractMassCategoryImport;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.utils.Messages;

public class MassTagImporter extends AbstractMassCategoryImport implements MassImporter {

  /**
   * This stays null until setProgressListener is called, and both status methods check for null,
   * so progress reporting is optional.
   */
  private ProgressListener progressListener;

  private CategoryImportFacade importFacade;

  public MassTagImporter(String uploadedFilename, CategoryImportFacade importFacade, ImportResultHandler handler) {
    super(uploadedFilename, handler);
    this.importFacade = importFacade;
  }

  @Override
  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public boolean isDetailProgressActive() {
    // Because this returns false, any listener given to setDetailProgressListener is ignored.
    return false;
  }

  @Override
  public void setDetailProgressListener(IntegerProgressListener progressListener) {
    //not supported
  }

  @Override
  public boolean showFinishResults() {
    return true;
  }

  @Override
  public String getObjectHeader() {
    // Returns a message key, not display text.
    return "table.column.tag";
  }

  @Override
  protected void updateStatus(String name, int count) {
    if (progressListener != null) {
      // FilenameUtils.getName drops the directory part, so "/tmp/up/tags.xlsx" is shown as
      // "tags.xlsx".
      progressListener.nextFile(FilenameUtils.getName(name), count);
    }
  }

  @Override
  protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
    if (progressListener != null) {
      progressListener.nextFile(
          Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
    }
  }

  @Override
  protected TagImportResult saveCategory(TagDto category) {
    // Existing categories are always overwritten. An ERROR result is recorded as a failed import.
    return importFacade.importCategory(category, true);
  }

  @Override
  protected boolean incorrectFileFormat(final InputStream stream, final String filename) {
    try {
      // An IOException while reading the stream is caught below and recorded as a file error, not
      // as a format error.
      XSSFWorkbook workbook = new XSSFWorkbook(stream);
      DataFormatter formatter = new DataFormatter();
      XSSFSheet sheet;
      Row row;
      try {
        sheet = workbook.getSheetAt(0);
        Iterator<Row> rowIterator = sheet.iterator();
        // If the first sheet has no rows, row stays null, and the file is then rejected as
        // incorrectly formatted.
        row = rowIterator.hasNext() ? rowIterator.next() : null;
      } finally {
        // The workbook is closed in finally, so it is released even when reading the sheet or its
        // first row throws.
        workbook.close();
      }
      // Returning true rejects the file. Both rejection paths add a VALIDATION-phase ERROR status,
      // one with the format message and one with the file-error message.
      if (row == null || invalidFormat(formatter, sheet, row)) {
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
            Messages.message("import.incorrectFileFormat"), false, ImportStatus.FileImportStatus.Phase.VALIDATION,
            ImportStatus.FileImportStatus.Status.ERROR));
        return true;
      }
    } catch (IOException e) {
      log.error("", e);
      importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.fileError"), false,
          ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
      return true;
    }
    return false;
  }

  private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
    // multiMessage supplies lists of accepted values. The file passes only when the sheet name is
    // in the first list and the formatted text of cell A1 is in the second. For example, a correct
    // sheet whose A1 holds any other header still fails.
    return !Messages.multiMessage("parametrization.tags.excel.dataSheet").contains(sheet.getSheetName())
        || !Messages.multiMessage("parametrization.tags.excel.dataSheet.columns.name").contains(formatter.formatCellValue(row.getCell(0)));
  }

}
