/*
 * Exports a profile's context model, as returned by ContextTypesDefinitionService, into a workbook
 * with three sheets: entity types, their attributes, and attribute suggested values. export keeps
 * the service in a field for the suggested-value step, sorts the sandbox and caches its entity
 * list, then fills the sheets in that order and writes the workbook straight to the caller's
 * stream, leaving it open and not going through finish. A missing sandbox still yields the same
 * three sheets with header rows only. Each instance serves one export, since createSheet rejects a
 * sheet name already in the workbook.
 */
package pl.dormezo.mpp.exports;

import static pl.dormezo.mpp.utils.Messages.message;

import io.oblevik.persistence.sandbox.GmoSandbox;
import io.oblevik.persistence.sandbox.GmoSandboxAttribute;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;
import io.oblevik.persistence.sandbox.GmoSandboxSuggestedValue;
import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

public class ContextExcelExporter extends AbstractExcelExporter {

  private ContextTypesDefinitionService service;
  private List<GmoSandboxEntity> entities;


  @LogExecutionTime
  public void export(ByteArrayOutputStream outputStream, String profileCode, ContextTypesDefinitionService service) throws IOException {
    log.debug("enter export sandbox to excel, profile={}", profileCode);
    this.service = service;

    // A null result is the only case handled specially; the early return skips sorting and all
    // data rows.
    GmoSandbox sandbox = service.getContext(profileCode);
    if (sandbox == null) {
      log.warn("exporting empty sandbox, profile={}", profileCode);
      createEmptyWorksheet(outputStream);
      return;
    }

    // Sorting happens before getEntities is read, so every sheet lists entities in the order sort
    // leaves them.
    sandbox.sort();
    this.entities = sandbox.getEntities();

    writeContextTypes();
    writeSandboxAttributes();
    writeContextSuggestedValue();
    workBook.write(outputStream);
    log.debug("leave export sandbox to excel, profile={}", profileCode);
  }

  /**
   * Uses the same sheet builders as the data path, so an empty export has the same sheet names,
   * column widths and headers.
   */
  private void createEmptyWorksheet(ByteArrayOutputStream outputStream) throws IOException {
    this.createTypesSheet();
    this.createAttributesSheet();
    this.createSuggestedValuesSheet();
    workBook.write(outputStream);
  }

  private void writeContextTypes() {
    Sheet typesSheet = this.createTypesSheet();
    // Row 0 holds the headers made by createTypesSheet, so data starts at row 1; the third entity
    // lands in row 3.
    int rowIndex = 1;
    for (GmoSandboxEntity object : this.entities) {
      org.apache.poi.ss.usermodel.Row row = typesSheet.createRow(rowIndex++);
      this.createDataCell(0, object.getName(), row);
      this.createDataCell(1, object.getDesc(), row);
      // Booleans are written as the localized yes/no message texts.
      this.createDataCell(2, object.isRoot() ? message("common.capital.yes") : message("common.capital.no"), row);
      // An entity without a table name passes null, which the validator accepts as empty.
      this.createDataCell(3, object.getTableName()
          .orElse(null), row);
    }
  }

  private Sheet createTypesSheet() {
    Sheet typesSheet = workBook.createSheet(message("context.model.excel.typesSheet"));
    this.initColumnsWidth(4, typesSheet);
    org.apache.poi.ss.usermodel.Row header = typesSheet.createRow(0);
    this.createHeaderCell(0, message("context.model.excel.typesSheet.headers.name"), header);
    this.createHeaderCell(1, message("context.model.excel.typesSheet.headers.description"), header);
    this.createHeaderCell(2, message("context.model.excel.typesSheet.headers.isContextModel"), header);
    this.createHeaderCell(3, message("context.model.excel.typesSheet.headers.typeGmoTableName"), header);
    return typesSheet;
  }

  private void writeSandboxAttributes() {
    Sheet attributesSheet = createAttributesSheet();
    // One counter runs across all entities: if type A has two attributes and type B one, they fill
    // rows 1, 2 and 3.
    int rowIndex = 1;
    for (GmoSandboxEntity type : this.entities) {
      for (GmoSandboxAttribute attribute : type.getAttributes()) {
        org.apache.poi.ss.usermodel.Row row = attributesSheet.createRow(rowIndex++);
        this.createDataCell(0, type.getName(), row);
        this.createDataCell(1, attribute.getName(), row);
        // Column 2, headed attributeType, holds SMART_PARAM or SANDBOX from getDefinedBy, while
        // column 3 holds the attribute's own type text.
        this.createDataCell(2, this.getDefinedBy(attribute), row);
        this.createDataCell(3, attribute.getType(), row);
        this.createDataCell(4, attribute.isCollection() ? message("common.capital.yes") : message("common.capital.no"), row);
        this.createDataCell(5, attribute.getDescription(), row);
        this.createDataCell(6, this.gmoPersistenceText(attribute), row);
        this.createDataCell(7, attribute.getColumnName(), row);
      }
    }
  }

  private Sheet createAttributesSheet() {
    Sheet attributesSheet = workBook.createSheet(message("context.model.excel.attributesSheet"));
    this.initColumnsWidth(8, attributesSheet);
    org.apache.poi.ss.usermodel.Row header = attributesSheet.createRow(0);
    this.createHeaderCell(0, message("context.model.excel.attributesSheet.headers.typeName"), header);
    this.createHeaderCell(1, message("context.model.excel.attributesSheet.headers.attributeName"), header);
    this.createHeaderCell(2, message("context.model.excel.attributesSheet.headers.attributeType"), header);
    this.createHeaderCell(3, message("context.model.excel.attributesSheet.headers.attributeTypeName"), header);
    this.createHeaderCell(4, message("context.model.excel.attributesSheet.headers.many"), header);
    this.createHeaderCell(5, message("context.model.excel.attributesSheet.headers.description"), header);
    this.createHeaderCell(6, message("context.model.excel.attributesSheet.headers.isGmoPersistent"), header);
    this.createHeaderCell(7, message("context.model.excel.attributesSheet.headers.attributeGmoColName"), header);
    return attributesSheet;
  }

  private String gmoPersistenceText(GmoSandboxAttribute attr) {
    // A null binding is shown as the constant name "NO".
    return attr.getGmoBinding() != null ? attr.getGmoBinding() : SandboxAttrGmoPersistence.NO.name();
  }

  private String getDefinedBy(GmoSandboxAttribute attribute) {
    // Simple types are reported as SMART_PARAM, every other attribute as SANDBOX.
    return attribute.isSimpleType() ? "SMART_PARAM" : "SANDBOX";
  }

  private void writeContextSuggestedValue() {
    Sheet suggestedValuesSheet = createSuggestedValuesSheet();
    int rowIndex = 1;
    for (GmoSandboxEntity type : this.entities) {
      for (GmoSandboxAttribute attr : type.getAttributes()) {
        GmoSandboxSuggestedValue suggestedValue = attr.getSuggestedValue();
        // Attributes without a suggested value add no row.
        if (suggestedValue != null) {
          // Each key of the DTO's settings map becomes one row with its value, in the map's
          // iteration order; an empty map adds nothing for that attribute.
          SuggestedValueConfigurationDto dto = this.service.toDto(attr.getId(), suggestedValue.getValueProviderName(), suggestedValue.getValueProviderSettings());
          for (String value : dto.getValueProviderSettings().keySet()) {
            org.apache.poi.ss.usermodel.Row row = suggestedValuesSheet.createRow(rowIndex++);
            this.createDataCell(0, type.getName(), row);
            this.createDataCell(1, attr.getName(), row);
            this.createDataCell(2, dto.getValueProviderName(), row);
            this.createDataCell(3, value, row);
            this.createDataCell(4, dto.getValueProviderSettings().get(value), row);
          }
        }
      }
    }
  }

  private Sheet createSuggestedValuesSheet() {
    Sheet suggestedValuesSheet = workBook.createSheet(message("context.model.excel.suggestedValuesSheet"));
    // Five 40-character columns, matching the five header cells below.
    this.initColumnsWidth(5, suggestedValuesSheet);
    org.apache.poi.ss.usermodel.Row header = suggestedValuesSheet.createRow(0);
    this.createHeaderCell(0, message("context.model.excel.suggestedValuesSheet.headers.typeName"), header);
    this.createHeaderCell(1, message("context.model.excel.suggestedValuesSheet.attributeName"), header);
    this.createHeaderCell(2, message("context.model.excel.suggestedValuesSheet.parameterName"), header);
    this.createHeaderCell(3, message("context.model.excel.suggestedValuesSheet.valueName"), header);
    this.createHeaderCell(4, message("context.model.excel.suggestedValuesSheet.value"), header);
    return suggestedValuesSheet;
  }

}
