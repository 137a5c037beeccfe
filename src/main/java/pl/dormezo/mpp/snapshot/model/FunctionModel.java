package pl.dormezo.mpp.snapshot.model;

import io.oblevik.runtime.function.log.FunctionLogLevel;

import java.util.List;

import lombok.Data;

import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

/**
 * A function (or flow) as kept in a snapshot: code, implementation with its arguments, tag names,
 * log level and description.
 */
@Data
public class FunctionModel {
    private String code;
    private FunctionImplDto implementation;
    private List<String> categories;
    private FunctionLogLevel logLevel;
    private String description;
}
