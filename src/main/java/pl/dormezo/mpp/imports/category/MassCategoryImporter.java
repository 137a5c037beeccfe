/*
 * Imports categories (tags) in bulk as a subclass of AbstractMassCategoryImport, which calls back
 * here to report progress, check each workbook's format and save each parsed TagDto. Saving is
 * delegated to CategoryImportFacade. Progress messages go to the ProgressListener given through
 * setProgressListener, and they are dropped while none is set. Detail progress is reported as
 * inactive, so a detail listener passed in is ignored.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractMassCategoryImport;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.utils.Messages;

public class MassCategoryImporter extends AbstractMassCategoryImport implements MassImporter {

  private static final Logger LOGGER = LoggerFactory.getLogger(MassCategoryImporter.class);
  private ProgressListener progressListener;
  private CategoryImportFacade importFacade;

  public MassCategoryImporter(String uploadedFilename, CategoryImportFacade importFacade, ImportResultHandler handler) {
    super(uploadedFilename, handler);
    this.importFacade = importFacade;
  }

  @Override
  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public boolean isDetailProgressActive() {
    return false;
  }

  @Override
  public void setDetailProgressListener(IntegerProgressListener progressListener) {
    // NOP
  }

  @Override
  public boolean showFinishResults() {
    return true;
  }

  @Override
  public String getObjectHeader() {
    return "table.column.tag";
  }

  @Override
  protected void updateStatus(String name, int count) {
    if (progressListener != null) {
      // Only the base name of the path is shown, so a/b/tags.xlsx is reported as tags.xlsx.
      progressListener.nextFile(FilenameUtils.getName(name), count);
    }
  }

  @Override
  protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
    if (progressListener != null) {
      progressListener.nextFile(Messages.message("import.validationStatus",
          FilenameUtils.getName(filename),
          activeFile,
          howManyEntries));
    }
  }

  @Override
  protected TagImportResult saveCategory(TagDto category) {
    // Every category is passed to the facade with the flag true, and the facade's result goes back
    // to the base class unchanged.
    return importFacade.importCategory(category, true);
  }

  /**
   * Returns true when the file must be rejected, after recording an ERROR status for it in the
   * VALIDATION phase. Returning false lets validation go on.
   */
  @Override
  protected boolean incorrectFileFormat(InputStream stream, String filename) {
    // Try-with-resources closes the workbook on every path, and only the sheet at index 0 is
    // examined.
    try (XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
      DataFormatter formatter = new DataFormatter();
      XSSFSheet sheet = workbook.getSheetAt(0);
      Iterator<Row> rowIterator = sheet.iterator();
      // An empty first sheet has no first row and is reported as an incorrect file format.
      Row row = rowIterator.hasNext() ? rowIterator.next() : null;
      if (invalidFormat(formatter, sheet, row)) {
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
            Messages.message("import.incorrectFileFormat"),
            false,
            ImportStatus.FileImportStatus.Phase.VALIDATION,
            ImportStatus.FileImportStatus.Status.ERROR));
        return true;
      }
    } catch (IOException e) {
      LOGGER.error("", e);
      importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
          Messages.message("import.fileError"),
          false,
          ImportStatus.FileImportStatus.Phase.VALIDATION,
          ImportStatus.FileImportStatus.Status.ERROR));
      return true;
    }
    return false;
  }

  /**
   * Valid only when the sheet name is listed in the parametrization.tags.excel.dataSheet messages
   * and the formatted first cell of the first row is listed in the column-name messages. Because
   * of short-circuit evaluation, the row is null-checked before getCell is called.
   */
  private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
    return !Messages.multiMessage("parametrization.tags.excel.dataSheet").contains(sheet.getSheetName())
               || row == null
               || !Messages.multiMessage("parametrization.tags.excel.dataSheet.columns.name").contains(formatter.formatCellValue(row.getCell(0)));
  }

}
