/*
 * Bundles what a verified workbook offers the entry import: the configuration and data sheet ids,
 * the shared-string table for resolving cell text, and the open reader.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import lombok.Data;

import org.apache.poi.xssf.eventusermodel.XSSFReader;

/**
 * Data used for table parameter excel import (after successful verification).
 */
@Data
public final class ParameterExcelData {
	private final String configSheetId;
	private final String dataSheetId;
	private final String[] sharedStrings;
	private final XSSFReader reader;

	public ParameterExcelData(String configSheetId, String dataSheetId, String[] sharedStrings, XSSFReader reader) {
		this.configSheetId = configSheetId;
		this.dataSheetId = dataSheetId;
		this.sharedStrings = sharedStrings;
		this.reader = reader;
	}
}
