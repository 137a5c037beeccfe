/*
 * Builds sonar-style validation reports for functions and parameters. createReport builds a
 * context model per profile, then validates the functions and the parameters' input-level paths
 * against those models. Functions get a language compilation check followed by a sandbox path
 * check. createFunctionReport runs the same function check for a single function. Within one
 * report the models are built once and shared by all items, keyed by profile code.
 */
package pl.dormezo.mpp.mp.service.sonar;

import io.oblevik.persistence.sandbox.GmoSandbox;
import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.PythonFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.function.SandboxPathAnalyser;
import pl.dormezo.mpp.mp.service.function.SandboxValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;
import pl.dormezo.mpp.mp.service.function.groovy.validator.GroovyCompilationValidator;
import pl.dormezo.mpp.mp.service.function.groovy.validator.GroovyValidationResult;
import pl.dormezo.mpp.mp.service.function.python.PythonCompilationValidator;
import pl.dormezo.mpp.mp.service.function.rhino.validator.RhinoCompilationValidator;
import pl.dormezo.mpp.mp.service.function.rhino.validator.RhinoValidationResult;
import pl.dormezo.mpp.mp.service.sonar.context.CtxModel;
import pl.dormezo.mpp.mp.service.sonar.parameters.InputLevelsValidationResult;
import pl.dormezo.mpp.mp.service.sonar.parameters.ParameterReport;
import pl.dormezo.mpp.mp.service.sonar.parameters.ParameterResult;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;

@Service
@RequiredArgsConstructor
public class SonarService {

    private static final Logger log = LoggerFactory.getLogger(SonarService.class);

    private final MpService service;
    /**
     * Supplies the sandbox context per profile from which each CtxModel is built.
     */
    private final ContextTypesDefinitionService sandboxService;
    private final DomainProfileService domainProfileService;

    /**
     * Context models are always loaded for every profile here; profileCode only narrows the
     * function and parameter queries.
     */
    public SonarReport createReport(String profileCode) {
        long start = System.currentTimeMillis();
        log.debug("enter createReport");

        Map<String, CtxModel> mapProfileToAccessModel = getAllContextModels(null);

        SonarReport report = createReportBasedOnFunctions(mapProfileToAccessModel, profileCode);
        // The function pass creates the SonarReport, and the parameter report is attached to it
        // afterwards.
        report.setParameterReport(createReportBasedOnParameters(mapProfileToAccessModel, profileCode));

        log.info("finishing sonar report in {} ms", System.currentTimeMillis() - start);
        return report;
    }

    /**
     * Loads models only for the function's own profile, or for all profiles when that code is
     * null, and validates against every loaded model.
     */
    public SonarReportResult createFunctionReport(FunctionDto f) {
        Map<String, CtxModel> mapProfileToAccessModel = getAllContextModels(f.getProfileCode());
        return createFunctionResult(mapProfileToAccessModel.values(), f);
    }

    private Map<String, CtxModel> getAllContextModels(String profileCode) {
        List<String> profiles = getProfileCodes(profileCode);
        Map<String, CtxModel> result = new HashMap<>();
        for (String profile : profiles) {
            GmoSandbox gmoSandbox = sandboxService.getContext(profile);
            // Profiles without a sandbox context are left out of the map, so later lookups by that
            // code return null.
            if (gmoSandbox != null) {
                CtxModel ctxAccessModel = new CtxModel(gmoSandbox);
                result.put(profile, ctxAccessModel);
            }
        }
        return result;
    }

    /**
     * Null means every known profile; any other code gives a one-element list.
     */
    private List<String> getProfileCodes(String profileCode) {
        if (profileCode == null) {
            return domainProfileService.getAllProfilesCodes();
        } else {
            return Collections.singletonList(profileCode);
        }
    }

    private ParameterReport createReportBasedOnParameters(Map<String, CtxModel> mapProfileToContextModel, String profileCode) {
        // One page of size Integer.MAX_VALUE fetches all matching parameters at once, so no paging
        // loop is needed.
        List<ParameterDto> allParameters = service.findParameters(new ParamFilter(), PageRequest.of(0, Integer.MAX_VALUE), profileCode);
        ParameterReport parameterReport = new ParameterReport();
        for (ParameterDto parameterDto:allParameters) {
            Collection<CtxModel> ctxAccessModels = getContextModelsForProfile(mapProfileToContextModel, parameterDto.getProfileCode());
            InputLevelsValidationResult result = validateParameter(ctxAccessModels, parameterDto);
            parameterReport.addResult(new ParameterResult(parameterDto.getCode(), result));
        }
        return parameterReport;
    }

    /**
     * Adds one error per input level whose property path fails; levels with a null property count
     * toward the total but are not checked.
     */
    private InputLevelsValidationResult validateParameter(Collection<CtxModel> ctxAccessModels, ParameterDto parameterDto) {
        InputLevelsValidationResult result = new InputLevelsValidationResult();
        result.setInputLevelsTotal(parameterDto.getInputLevels().size());
        for(InputLevelDto inputLevelDto : parameterDto.getInputLevels()) {
            String path = inputLevelDto.getProperty();
            if (path != null) {
                // Syntax is checked first, so the analyser only sees well-formed paths.
                if (!SandboxPathAnalyser.isCorrectSyntax(path)) {
                    result.addError("Invalid context path syntax in '" + path + "'", inputLevelDto.getCode());
                } else {
                    SandboxPathAnalyser pathAnalyser = new SandboxPathAnalyser(ctxAccessModels);
                    // The path passes only if the types found from the root include VALUE; a path
                    // ending only on nodes or collections, or resolving nowhere, is reported.
                    if (!pathAnalyser.findCtxAttrTypesFromRoot(path).contains(CtxPathParam.CtxAttrType.VALUE)) {
                        String errorMessage = getFullPathErrorMessage(path, parameterDto.getProfileCode());
                        result.addError(errorMessage, inputLevelDto.getCode());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Example: path 'a.b' with profile 'P1' gives "'a.b' is not a valid full context path for
     * profile 'P1'"; with a null profile the suffix is dropped.
     */
    private String getFullPathErrorMessage(String path, String profile) {
        return "'" + path + "' is not a valid full context path" +
            (profile == null ? "" : " for profile '" + profile + "'");
    }

    private SonarReport createReportBasedOnFunctions(Map<String, CtxModel> mapProfileToContextModel, String profileCode) {
        List<FunctionDto> all = service.findFunctions(new FunctionFilter(), PageRequest.of(0, Integer.MAX_VALUE), profileCode);
        FunctionReport functionReport = new FunctionReport();
        for (FunctionDto f : all) {
            Collection<CtxModel> ctxAccessModels = getContextModelsForProfile(mapProfileToContextModel, f.getProfileCode());
            functionReport.addResult(createFunctionResult(ctxAccessModels, f));
        }
        log.debug("leave createReport: {}", functionReport);
        return new SonarReport(functionReport);
    }

    /**
     * A null profile checks the item against all loaded models; otherwise only that profile's
     * model, which is a one-element list holding null when the profile had no sandbox.
     */
    private Collection<CtxModel> getContextModelsForProfile(Map<String, CtxModel> mapProfileModel, String profile) {
        if (profile == null) {
            return mapProfileModel.values();
        } else {
            return Collections.singletonList(mapProfileModel.get(profile));
        }
    }

    /**
     * Chooses the compilation validator by the implementation's runtime class and then feeds its
     * result into SandboxValidator. An unsupported implementation class throws
     * UnknownFunctionTypeException before any sandbox check runs.
     */
    private FunctionResult createFunctionResult(Collection<CtxModel> ctxAccessModels, FunctionDto functionDto) {
        String body = functionDto.getImpl().getBody();

        ValidationResult result;

        if (functionDto.getImpl() instanceof GroovyFunctionDto) {
            result = new GroovyCompilationValidator(body)
                .validateAndDecorate(new GroovyValidationResult());
        } else if (functionDto.getImpl() instanceof RhinoFunctionDto rhinoDto) {
            result = new RhinoCompilationValidator(body, rhinoDto.getLegacyArgs())
                .validateAndDecorate(new RhinoValidationResult());
        } else if (functionDto.getImpl() instanceof PythonFunctionDto pythonDto) {
            result = new PythonCompilationValidator().validate(pythonDto);
        } else {
            throw new UnknownFunctionTypeException(functionDto.getImpl().getClass(), functionDto.getImpl().getType());
        }

        // For every supported language the sandbox check runs after compilation and decorates the
        // same result, so both kinds of findings end up in one ValidationResult.
        result = new SandboxValidator(body, functionDto.getProfileCode(), ctxAccessModels).validateAndDecorate(result);

        return new FunctionResult(functionDto.getCode(), result);
    }


}
