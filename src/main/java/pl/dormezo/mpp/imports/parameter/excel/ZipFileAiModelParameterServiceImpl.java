/*
 * Implements the import service by wrapping the parameter and its model source in an
 * AiModelSourceImportConfiguration and handing it, with the profile code, to the parameter import
 * facade, whose result is returned unchanged.
 */
package pl.dormezo.mpp.imports.parameter.excel;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.AiModelSourceImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

@Service
public class ZipFileAiModelParameterServiceImpl implements ZipFileAiModelParameterService {

    /**
     * Set once through the constructor, which Spring uses for injection because the class is
     * annotated as a service.
     */
    private final ParameterImportFacade parameterImportFacade;

    @Override
    public ParameterImportResult importAiModelParameter(ParameterDto parameter, AiModelSourceDto aiModelSourceDto, ParameterExcelData data, IntegerProgressListener detailProgressListener, String currentProfileCode) {
        AiModelSourceImportConfiguration importConfiguration = new AiModelSourceImportConfiguration(parameter, aiModelSourceDto);
        return parameterImportFacade.importParameter(importConfiguration, currentProfileCode);
    }

    public ZipFileAiModelParameterServiceImpl(ParameterImportFacade parameterImportFacade) {
        this.parameterImportFacade = parameterImportFacade;
    }
}
