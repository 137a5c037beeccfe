/*
 * Supplies the parameter-specific pieces of snapshot cleaning: the PARAM element kind, all
 * parameter heads from the parameter service as removal candidates, and identifiers built from
 * parameter import results. It is registered as a Spring service under the qualifier
 * "parameterDataProvider", so that injection points can choose it among the CleaningDataProvider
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

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

@Service
@Qualifier("parameterDataProvider")
public class ParameterSnapshotCleaningDataProvider extends AbstractSnapshotCleaningDataProvider<ParameterImportResult, ParameterJobResult> {
    private final static Logger log = LoggerFactory.getLogger(ParameterSnapshotCleaningDataProvider.class);
    private final ParameterizationService<ParameterDto> parameterService;

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.PARAM;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // The lambda defers the service call until the base class calls get, and every call
        // fetches the heads again.
        return () -> parameterService.getAllHeads(true);
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(ParameterImportResult result) {
        ElementIdentifier elementIdentifier;
        // A result without a profile code gets a code-only identifier. A profiled one also carries
        // profile, region and version, so it matches a system parameter only when all four agree.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            elementIdentifier = new ElementIdentifier(result.getParameterCode());
        } else {
            elementIdentifier = new ElementIdentifier(result.getParameterCode(), result.getProfileCode(),
                    result.getRegionCode(), result.getVersion());
        }
        log.trace("created parameter identifier:{}", elementIdentifier);
        return elementIdentifier;
    }

    public ParameterSnapshotCleaningDataProvider(ParameterizationService<ParameterDto> parameterService) {
        this.parameterService = parameterService;
    }
}
