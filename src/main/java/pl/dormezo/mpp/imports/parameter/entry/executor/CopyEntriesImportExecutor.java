/*
 * Imports parameter entries by copying rows from a source parameter, fixed at construction, into a
 * target parameter looked up by id. importEntries loads the target definition through the
 * parameter manager, then hands source and target to the CRUD service's row copy along with the
 * progress listener. getResult and getEntriesDigest return null.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.service.IntegerProgressListener;

public class CopyEntriesImportExecutor implements ImportParameterEntriesExecutor {
    private static final Logger log = LoggerFactory.getLogger(CopyEntriesImportExecutor.class);
    /**
     * Rows of this parameter are the ones copied on each importEntries call.
     */
    private ParameterDto sourceParameter;
    private ParameterManager parameterManager;
    private MpCrudService2 crudService;
    private IntegerProgressListener progressListener;


    public CopyEntriesImportExecutor(ParameterDto sourceParameter, IntegerProgressListener progressListener, ParameterManager parameterManager, MpCrudService2 crudService) {

        this.sourceParameter = sourceParameter;
        this.parameterManager = parameterManager;
        this.crudService = crudService;
        this.progressListener = progressListener;
    }

    @Override
    public ParameterEntryImportResult getResult() {
        return null;
    }

    @Override
    public String getEntriesDigest() {
        return null;
    }

    @Override
    public void importEntries(int pid) {
        // The target is looked up by id on every call and not kept in a field.
        ParameterDto def = parameterManager.getFreshParameter(pid);
        log.debug("copying rows from param:{} to:{}", this.sourceParameter, def);
        // The progress listener is passed to the copy call, which receives it as its fourth
        // argument.
        crudService.copyRows(this.sourceParameter, def, null, this.progressListener);
    }


}
