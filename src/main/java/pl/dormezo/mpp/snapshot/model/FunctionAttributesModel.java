package pl.dormezo.mpp.snapshot.model;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionArgumentModel;
import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Additional function attributes that are not part of the main function model.
 */
@Getter
@RequiredArgsConstructor
public final class FunctionAttributesModel {
    /**
     * The constructor stores both lists as passed, so callers share them.
     */
    private final List<FunctionArgumentModel> arguments;
    private final List<String> categories;
    private final FunctionLogLevel logLevel;
    private final String description;
}
