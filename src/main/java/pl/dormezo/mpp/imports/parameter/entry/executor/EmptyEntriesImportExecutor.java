/*
 * Executor for an import with no entries: importEntries does nothing, getResult builds a new OK
 * result on every call, and the digest is always the empty string, so the single stateless
 * INSTANCE can be shared.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import static pl.dormezo.mpp.imports.GeneralImportStatus.OK;

import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;

public class EmptyEntriesImportExecutor implements ImportParameterEntriesExecutor {

	public static final EmptyEntriesImportExecutor INSTANCE = new EmptyEntriesImportExecutor();

	@Override
	public ParameterEntryImportResult getResult() {
		return new ParameterEntryImportResult(OK);
	}

	@Override
	public String getEntriesDigest() {
		return "";
	}

	@Override
	public void importEntries(int pid) {}

}
