/*
 * Defines a one-method contract, usable as a lambda, for importing a single parameter from already
 * extracted spreadsheet data, reporting detail progress through a listener.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

@FunctionalInterface
public interface ParameterExcelImportFacade {
    ParameterImportResult importParameter(ParameterDto parameter, ParameterExcelData data,
                                          IntegerProgressListener detailProgressListener, String currentProfileCode);
}
