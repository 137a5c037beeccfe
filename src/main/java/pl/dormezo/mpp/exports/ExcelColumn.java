/*
 * Defines the tag sheet's columns: each constant holds a column index, a localized header text and
 * a function that turns a TagDto into that cell's text, and the tag exporter walks values() for
 * both the header and every row.
 */
package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.utils.Messages;

import java.util.function.Function;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Excel column.
 */
enum ExcelColumn {
  NAME(0, Messages.message("parametrization.tags.excel.dataSheet.columns.name"),
      TagDto::getName),
  DESCRIPTION(1, Messages.message("parametrization.tags.excel.dataSheet.columns.description"),
      TagDto::getDescription),
  /**
   * The access control flag is written as text, so true becomes "true".
   */
  ROLES(2, Messages.message("parametrization.tags.excel.dataSheet.columns.accessControl"),
      categoryDto -> Boolean.toString(categoryDto.isAccessControl()));

  public final int columnNumber;
  public final String headerName;
  public final transient Function<TagDto, String> generateValue;

  ExcelColumn(int columnNumber, String headerName, Function<TagDto, String> generateValue) {
    this.columnNumber = columnNumber;
    this.headerName = headerName;
    this.generateValue = generateValue;
  }

}
