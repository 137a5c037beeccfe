/*
 * Imports parameters from one spreadsheet stream. The template base supplies importSingleFile, the
 * inherited detailProgressListener and importStatus, and this class plugs in only the
 * per-parameter step, which hands off to the facade.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class SingleExcelFileParameterImporter extends ParameterExcelImportTemplate {

    private static final Logger log = LoggerFactory.getLogger(SingleExcelFileParameterImporter.class);

    /**
     * Does the actual per-parameter work; this class only adapts its result to the template's
     * shared status.
     */
    private final ParameterExcelImportFacade excelImportFacade;

    public SingleExcelFileParameterImporter(ParameterExcelImportFacade excelImportFacade,
                                            ParameterExcelDataExtractor dataExcelExtractor,
                                            ExcelImportProperties importProperties) {
        super(dataExcelExtractor, importProperties);
        this.excelImportFacade = excelImportFacade;
    }

    @Override
    void importParameter(ParameterDto parameter, String filename,
                         ParameterExcelData data, String currentProfileCode) {
        ParameterImportResult importResult = excelImportFacade.importParameter(parameter, data, detailProgressListener,
                                                             currentProfileCode);
        // The result object updates the inherited importStatus itself, with the filename passed
        // along.
        importResult.resolveImportResult(importStatus, filename);
    }

    /**
     * Public entry point that exposes the template's importSingleFile for one stream.
     */
    public void importFile(InputStream stream, String filename, String currentProfileCode) {
        super.importSingleFile(stream, filename, currentProfileCode);
    }
}
