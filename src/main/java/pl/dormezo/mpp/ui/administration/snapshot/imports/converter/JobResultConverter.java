package pl.dormezo.mpp.ui.administration.snapshot.imports.converter;

import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridJobResultDto;

/**
 * Builds the summary row of one kind of snapshot job with its invalid results.
 */
public interface JobResultConverter<T extends ImportJobResult> {

    GridJobResultDto getInvalidJobResultDto(T jobResult);
}
