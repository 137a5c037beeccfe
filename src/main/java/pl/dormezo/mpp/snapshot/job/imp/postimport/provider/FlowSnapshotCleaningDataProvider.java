/*
 * Supplies the flow-specific pieces that the generic snapshot cleaning base class asks for: the
 * FLOW snapshot element, a source of flow functions currently in the system, and an identifier for
 * each imported flow result. It is registered under the "flowDataProvider" qualifier, which is how
 * the combining provider picks it out.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import io.oblevik.runtime.function.FunctionType;

import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;

@Service
@Slf4j
@Qualifier("flowDataProvider")
public class FlowSnapshotCleaningDataProvider
        extends AbstractSnapshotCleaningDataProvider<FunctionImportResult, FunctionJobResult> {

    private final ParameterizationService<FunctionDto> functionService;

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.FLOW;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // The lambda calls getAllHeads anew on each get(), so every call yields a fresh stream;
        // streams can be consumed only once. Only heads whose type equals FLOW pass the filter.
        return () -> functionService
                .getAllHeads(true)
                .filter(f -> FunctionType.FLOW.isEqualTo(f.getType()));
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(FunctionImportResult result) {
        ElementIdentifier identifier;
        // StringUtils.isEmpty is true for both null and "". For example, a result with a null
        // profile code gets an identifier from its function code alone, while one with profile
        // code "P1" also carries its profile, region and version.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            identifier = new ElementIdentifier(result.getFunctionCode());
        } else {
            identifier = new ElementIdentifier(result.getFunctionCode(), result.getProfileCode(), result.getRegionCode(), result.getVersion());
        }
        log.trace("created flow identifier:{}", identifier);
        return identifier;
    }

    public FlowSnapshotCleaningDataProvider(ParameterizationService<FunctionDto> functionService) {
        this.functionService = functionService;
    }
}
