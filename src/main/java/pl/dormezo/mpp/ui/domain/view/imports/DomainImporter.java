/*
 * Adapts a domain import to the MassImporter contract used by the import progress window. The
 * shared DomainImportContext carries both the data and the configuration. setProgressListener
 * stores the listener in it, processUploadedFile runs the import through GuiDomainImporter and
 * turns the outcome into an ImportStatus, and handleResult then passes that status to the handler.
 * getImportStatus and handleResult see a null status until processUploadedFile has run.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

/**
 * Wywolywana przez {@link DomainImporterProgressWindow}.
 */
public class DomainImporter implements MassImporter {
	private static final Logger log = LoggerFactory.getLogger(DomainImporter.class);
	
	/**
	 * May be null, in which case handleResult does nothing.
	 */
	private ImportResultHandler handler;
	private ImportStatus status;
	private GuiDomainImporter guiDomainImporter;
	private boolean showFinishResult;
	private DomainImportContext domainImportContext;

	DomainImporter(final ImportResultHandler handler, final GuiDomainImporter guiDomainImporter,
			DomainImportContext domainImportContext) {
		this.handler = handler;
		this.guiDomainImporter = guiDomainImporter;
		// Never changed afterwards, so finish results are always shown.
		this.showFinishResult = true;
		this.domainImportContext = domainImportContext;
	}

	@Override
	public void setProgressListener(final ProgressListener progressListener) {
		domainImportContext.getImportConfiguration().withProgressListener(progressListener);
	}

	/**
	 * Importuje domene i zapamietuje status importu, rowniez w przypadku bledu.
	 */
	@Override
	public void processUploadedFile() {
		try {
			ImportResult importResult = guiDomainImporter.importDomain(domainImportContext);
			status = ImportStatusFactory.create((DomainImportResult) importResult,
					domainImportContext.getImportConfiguration().isOnlyDefinition(),
					domainImportContext.getImportConfiguration().isDeleteUnused());
		} catch (GuiImportException ex) {
			log.error("", ex);
			// An ERROR result arrives inside the exception thrown by GuiDomainImporter, so the
			// status is built from it the same way as on success. Other exceptions are not caught
			// and leave status unchanged.
			ImportResult importResult = ex.getImportResult();
            status = ImportStatusFactory.create((DomainImportResult) importResult,
                    domainImportContext.getImportConfiguration().isOnlyDefinition(),
                    domainImportContext.getImportConfiguration().isDeleteUnused());
		}
	}

	@Override
	public ImportStatus getImportStatus() {
		return status;
	}

	@Override
	public boolean isDetailProgressActive() {
		// No detail progress is offered, which is why setDetailProgressListener ignores its
		// argument.
		return false;
	}

	@Override
	public void setDetailProgressListener(IntegerProgressListener progressListener) {
	}

	@Override
	public boolean showFinishResults() {
		return showFinishResult;
	}

	@Override
	public String getObjectHeader() {
		return null;
	}

	@Override
	public void handleResult() {
		if (handler != null) {
			handler.handleResult(status);
		}
	}

}
