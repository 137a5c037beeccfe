package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Gives the functions an export writes.
 */
public interface FunctionExporter {

    FunctionDto getFunctionById(Integer functionId);
}
