/*
 * Spring service that receives the three Excel import beans through its constructor and returns
 * the same instances from its getters, so MassParameterImporter can be built with them.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.parameter.excel.ExcelZipFileParameterService;
import pl.dormezo.mpp.imports.parameter.excel.ParameterExcelDataExtractor;
import pl.dormezo.mpp.imports.parameter.excel.ParameterExcelImportFacade;

@Service
public class MassParameterServiceProviderSpringImpl implements MassParameterServiceProvider {

	/**
	 * Final fields set once in the constructor; the getters return them as they are.
	 */
	private final ParameterExcelImportFacade parameterExcelImportFacade;

	private final ExcelZipFileParameterService excelZipFileParameterService;

	private final ParameterExcelDataExtractor parameterExcelDataExtractor;


	@Override
	public ParameterExcelImportFacade getParameterExcelImportFacade() {
		return parameterExcelImportFacade;
	}

	@Override
	public ExcelZipFileParameterService getExcelZipFileParameterService() {
		return excelZipFileParameterService;
	}

	@Override
	public ParameterExcelDataExtractor getParameterExcelDataExtractor() {
		return parameterExcelDataExtractor;
	}

	/**
	 * Spring injects the three beans through this single constructor; a null argument would be
	 * handed on unchecked by the getters.
	 */
	public MassParameterServiceProviderSpringImpl(
			ParameterExcelImportFacade parameterExcelImportFacade,
			ExcelZipFileParameterService excelZipFileParameterService,
			ParameterExcelDataExtractor parameterExcelDataExtractor) {
		this.parameterExcelImportFacade = parameterExcelImportFacade;
		this.excelZipFileParameterService = excelZipFileParameterService;
		this.parameterExcelDataExtractor = parameterExcelDataExtractor;
	}

}
