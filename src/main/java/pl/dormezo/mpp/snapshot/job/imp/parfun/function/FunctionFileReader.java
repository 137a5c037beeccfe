/*
 * Turns one function source file into a FunctionModel wrapped in a FunctionReadingResult.
 * readFunction starts from an ERROR result tied to the file, extracts attributes and body with
 * FunctionFileExtractor, checks that attributes, arguments and categories are present, then builds
 * the model and only then switches the status to OK. Each failure returns early, and all but the
 * null-attributes case add a message to the result's own composer. A caller therefore sees either
 * OK with a model set, or ERROR with no model set. The class keeps no per-file state, so one
 * instance can read any number of files.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionArgumentModel;
import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionFileExtractor;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;
import io.oblevik.runtime.function.FunctionType;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

/**
 * Reads function file content and maps it to a model.
 */
class FunctionFileReader {

    private static final Logger log = LoggerFactory.getLogger(FunctionFileReader.class);

    /**
     * Reads function file and returns result
     *
     * @param code      function code (name)
     * @param file      path to a file with definition
     * @param extension file extension
     * @return FunctionReadingResult - if fully reading (with parsing attribute comment) was successful status is OK,
     * otherwise status is ERROR.
     */
    FunctionReadingResult readFunction(String code, Path file, String extension) {

        // ERROR is the default so that every early return below reports failure without touching
        // the status; only the last step sets OK.
        FunctionReadingResult result = new FunctionReadingResult(GeneralImportStatus.ERROR, file);

        FunctionResult functionResult;

        try {
            // The specific catches must come before the generic Exception catch, which would
            // otherwise take every failure and report it as a plain file reading error.
            functionResult = new FunctionFileExtractor().readAttributesFromMatcher(file);
        } catch (IllegalStateException e) {
            log.error("Error parsing Toml String", e);
            result.getMessageComposer().addInvalidFunctionAttrCommentMessage(result.getSourcePath());
            return result;
        } catch (MissingFunctionAttributeException e) {
            result.getMessageComposer().addMissingFunctionAttrCommentMessage(file);
            logReadingError(code, file);
            return result;
        } catch (Exception e) {
            log.error("Error reading file {}", file, e);
            result.getMessageComposer().addFileReadingErrorMessage(file);
            return result;
        }

        // Null attributes fail the file without any composer message, only the debug log.
        if (functionResult.getAttributes() == null) {
            logReadingError(code, file);
            return result;
        }

        List<FunctionArgumentModel> args = functionResult.getAttributes().getArguments();

        // Only a null list fails here; an empty argument list passes and gives a function with no
        // arguments.
        if (args == null) {
            result.getMessageComposer().addMissingFunctionArgumentsMessage(file);
            logReadingError(code, file);
            return result;
        }

        List<String> categories = functionResult.getAttributes().getCategories();

        // As with arguments, an empty categories list is accepted; only null is rejected.
        if (categories == null) {
            result.getMessageComposer().addMissingFunctionCategoriesMessage(file);
            logReadingError(code, file);
            return result;
        }

        // The function type comes from the extension key supplied by the caller, not from the file
        // name on disk.
        FunctionType functionType = FunctionImplementationFilesUtil.getFunctionType(extension);
        FunctionModel functionModel;
        try {
            functionModel = getFunctionModel(code, functionResult.getAttributes(), functionType, functionResult.getBody(), args);
        } catch (IllegalArgumentException e) {
            log.error("Invalid function argument type in file {}", file, e);
            result.getMessageComposer().addInvalidFunctionAttrCommentMessage(file);
            logReadingError(code, file);
            return result;
        }
        result.setFunctionModel(functionModel);
        result.setStatus(GeneralImportStatus.OK);
        return result;
    }

    /**
     * Debug only; the failure paths that carry an exception already log it at error level.
     */
    private void logReadingError(String functionCode, Path file) {
        log.debug("reading function {} from file {} failed", functionCode, file);
    }

    private FunctionModel getFunctionModel(String code, FunctionAttributesModel attributes, FunctionType functionType, String body,
                                           Collection<FunctionArgumentModel> arguments) {

        // Arguments keep their file order, and each dto gets the declared class name whether or
        // not a type was given.
        Iterable<FunctionFormalArgumentDto> argumentDtos = arguments.stream()
                .map(argument -> {
                    FunctionFormalArgumentDto result = getFormalArgumentDto(argument);
                    result.setSpecifiedClassCanonicalName(argument.getClassName());
                    return result;
                }).collect(Collectors.toList());

        FunctionImplDto function = FunctionFactory.createFunction(functionType, code, body).withArgs(argumentDtos);
        FunctionModel functionModel = new FunctionModel();
        functionModel.setCode(code);
        // Categories are non-null here because readFunction rejects the file before this point
        // otherwise.
        functionModel.setCategories(attributes.getCategories());
        functionModel.setImplementation(function);
        functionModel.setLogLevel(attributes.getLogLevel());
        functionModel.setDescription(attributes.getDescription());
        return functionModel;
    }

    /**
     * An unknown type name makes valueOf throw IllegalArgumentException. readFunction catches it
     * and returns an ERROR result for the file.
     */
    private static FunctionFormalArgumentDto getFormalArgumentDto(FunctionArgumentModel argumentModel) {
        // Argument type is optional
        if (argumentModel.getType() == null)
            return new FunctionFormalArgumentDto(argumentModel.getName());
        else
            return new FunctionFormalArgumentDto(FunctionArgumentDataType.valueOf(argumentModel.getType()), argumentModel.getName());
    }
}
