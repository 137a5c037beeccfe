/*
 * Gives the mass parameter importer the three Excel services it uses when creating its zip and
 * single-file importers, without tying it to how they are obtained.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import pl.dormezo.mpp.imports.parameter.excel.ExcelZipFileParameterService;
import pl.dormezo.mpp.imports.parameter.excel.ParameterExcelDataExtractor;
import pl.dormezo.mpp.imports.parameter.excel.ParameterExcelImportFacade;

public interface MassParameterServiceProvider {

	ParameterExcelImportFacade getParameterExcelImportFacade();

	ExcelZipFileParameterService getExcelZipFileParameterService();

	ParameterExcelDataExtractor getParameterExcelDataExtractor();

}
