/*
 * Delegates two steps of a parameter import: loading a parameter by id through ParameterManager,
 * and saving entries through MpCrudService2; the facade hands this helper to
 * PreFetchedParameterEntriesImportExecutor.
 */
package pl.dormezo.mpp.imports.parameter;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;

/**
 * Reads the parameter an import writes to and saves its entries.
 */
@Component
@RequiredArgsConstructor
public class ImportHelper {
    private final ParameterManager parameterManager;
    private final MpCrudService2 crudService;

    public ParameterDto getParameterDefinition(int pid) {
        return parameterManager.getFreshParameter(pid);
    }

    /**
     * No validation or rights check happens here; the facade does both before passing the executor
     * holding this helper to ParameterManager.
     */
    public void importEntries(ParameterDto parameter, List<ParameterEntry> entries) {
        crudService.importEntries(parameter, entries);
    }
}
