/*
 * Collects the stored digest of every function that matches a filter in a profile, so that
 * AbstractExtractImporter can compare them with an uploaded extract. The constructor takes the
 * expected total from countFunctions. getShaForCurrentList then loads all matches in one page and
 * records code, digest and region code for each function code.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.imports.AbstractExtractImporter;

public class ExtractFunctionImporter extends AbstractExtractImporter {

    private static final Logger log = LoggerFactory.getLogger(ExtractFunctionImporter.class);

    private final FunctionFilter filter;
    private final MpService mpService;
    private final String profileCode;

    public ExtractFunctionImporter(String uploadedFilename, FunctionFilter filter, String profileCode,
                                   MpService mpService, ImportResultHandler handler) {
        super(uploadedFilename, handler);
        this.profileCode = profileCode;
        this.filter = filter;
        this.mpService = mpService;
        // The count and the later list come from separate calls that use the same filter and
        // profile. The count sets the total used for progress.
        this.howManyParameters = mpService.countFunctions(filter, profileCode);
    }

    @Override
    protected void getShaForCurrentList() {
        stepName = Messages.message("parametrization.common.filters.extract.result.currentStep.name.function");
        for (FunctionDto function : mpService.findFunctions(filter, createFullRequest(), profileCode)) {
            // Zero is passed as the count for each function step.
            updateImportStatus(function.getCode(), 0);
            // Keyed by function code, so a repeated code keeps only the last function read.
            currentParameters.put(function.getCode(), createExtractedData(function));
            allParametersCodes.add(function.getCode());
            // Checked after the function is stored, so the function in hand is kept before the
            // early return.
            if (importStatus.isInterrupted()) { // if the importing was interrupted - stop collecting
                return;
            }
        }
    }

    private PageRequest createFullRequest() {
        // Page 0 with a size of Integer.MAX_VALUE asks for every matching function in a single
        // page.
        return PageRequest.of(0, Integer.MAX_VALUE);
    }

    private ExtractedData createExtractedData(FunctionDto function) {
        return new ExtractedData(function.getCode(), function.getDigest(), function.getRegionCode());
    }
}
