/*
 * Supplies the function-specific pieces of snapshot cleaning: the FUNCTION element kind, all
 * function heads from the function service as removal candidates, and identifiers built from
 * function import results. It is registered as a Spring service under the qualifier
 * "functionDataProvider", so that injection points can choose it among the CleaningDataProvider
 * implementations.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;

@Service
@Qualifier("functionDataProvider")
public class FunctionSnapshotCleaningDataProvider extends AbstractSnapshotCleaningDataProvider<FunctionImportResult, FunctionJobResult> {
    private static final Logger log = LoggerFactory.getLogger(FunctionSnapshotCleaningDataProvider.class);
    private final ParameterizationService<FunctionDto> functionService;

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.FUNCTION;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // The lambda defers the service call until the base class calls get, and every call
        // fetches the heads again.
        return () -> functionService.getAllHeads(true);
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(FunctionImportResult result) {
        ElementIdentifier functionIdentifier;
        // A result without a profile code gets a code-only identifier. A profiled one also carries
        // profile, region and version, so it matches a system function only when all four agree.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            functionIdentifier = new ElementIdentifier(result.getFunctionCode());
        } else {
            functionIdentifier = new ElementIdentifier(result.getFunctionCode(), result.getProfileCode(),
                    result.getRegionCode(), result.getVersion());
        }
        log.trace("created function identifier:{}", functionIdentifier);
        return functionIdentifier;
    }

    public FunctionSnapshotCleaningDataProvider(ParameterizationService<FunctionDto> functionService) {
        this.functionService = functionService;
    }
}
