/*
 * Turns a single flow file into a FunctionModel wrapped in a FunctionReadingResult.
 * FlowFileExtractor parses the file's attributes and body, and each of the three kinds of
 * exception it may throw maps to its own message. A null category list also fails the read. On
 * success the model gets the caller's code, the attributes' categories, log level and description,
 * and a FLOW implementation built from the body.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.flow;

import io.oblevik.runtime.core.datasource.snapshot.flow.FlowFileExtractor;
import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;
import io.oblevik.runtime.function.FunctionType;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.ElementFileReader;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.FunctionReadingResult;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

/**
 * Reads one flow file into a FunctionModel; attribute and category problems become messages on the
 * result instead of exceptions.
 */
class FlowFileReader implements ElementFileReader {
    private static final Logger log = LoggerFactory.getLogger(FlowFileReader.class);

    @Override
    public FunctionReadingResult readFlow(String code, Path file, String extension) {
        // The result starts as ERROR so that every early return reports failure; only a fully
        // built model turns it to OK.
        FunctionReadingResult result = new FunctionReadingResult(GeneralImportStatus.ERROR, file);
        FunctionResult flowResult;
        // Catch order matters here: the two specific exceptions each get their own message, and
        // any other exception falls through to the general handler as a file reading error.
        try {
            flowResult = new FlowFileExtractor().readAttributesFromMatcher(file);
        } catch (IllegalStateException e) {
            log.error("Error parsing Toml String", e);
            // The path in this message comes from the result, which was built from the same file
            // argument.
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
        List<String> categories = flowResult.getAttributes().getCategories();
        // Categories are required: null fails the read, but an empty list is accepted.
        if (categories == null) {
            result.getMessageComposer().addMissingFunctionCategoriesMessage(file);
            logReadingError(code, file);
            return result;
        }

        // The code passed in, not anything read from the file, names both the model and its FLOW
        // implementation.
        FunctionModel model = getModel(code, flowResult.getAttributes(), flowResult.getBody());
        result.setFunctionModel(model);
        result.setStatus(GeneralImportStatus.OK);
        return result;
    }

    private void logReadingError(String functionCode, Path file) {
        log.debug("reading function {} from file {} failed", functionCode, file);
    }

    /**
     * Only the categories are checked before this call; the log level and description are copied
     * exactly as the attributes hold them.
     */
    private FunctionModel getModel(String code, FunctionAttributesModel attributes, String body) {
        FunctionImplDto flowBody = FunctionFactory.createFunction(FunctionType.FLOW, code, body);
        FunctionModel model = new FunctionModel();
        model.setCode(code);
        model.setCategories(attributes.getCategories());
        model.setImplementation(flowBody);
        model.setLogLevel(attributes.getLogLevel());
        model.setDescription(attributes.getDescription());
        return model;
    }
}
