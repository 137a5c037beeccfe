/*
 * Builds the progress window for exporting domain data to an XML file. Each constructor sets a
 * title and creates a DomainToXMLFileProcessor, and only then calls init. One processor is scoped
 * to a product id and code, the other only to the profile code. The MassExporter made in
 * initMassExporter wraps that processor, and the processor's file name is used as the exported
 * resource name.
 */
package pl.dormezo.mpp.ui.domain.view.export;

import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.DomainToXMLFileProcessor;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class DomainExporterProgressWindow extends AbstractExporterProgressWindow {

	private static final long serialVersionUID = 5416660997358387457L;

	/**
	 * Transient, so it is not kept when the window is serialized.
	 */
	private transient ReportToFileProcessor processor;

	public DomainExporterProgressWindow(DomainExpImpService service, Integer productId, String productCode,
			String currentProfileCode) {
		super(Messages.message("domain.view.export.progress.title"), false, true, currentProfileCode);
		processor = new DomainToXMLFileProcessor(service, currentProfileCode, productId, productCode);
		// The super constructor runs before processor can be assigned, so init is called here,
		// once the processor exists.
		super.init();
	}

	public DomainExporterProgressWindow(DomainExpImpService service, String currentProfileCode) {
		super(Messages.message("domain.definition.export.progress.title"), false, true, currentProfileCode);
		processor = new DomainToXMLFileProcessor(service, currentProfileCode);
		super.init();
	}

	@Override
	protected String getExportedResourceTypeName() {
		return processor.getFileName();
	}

	@Override
	protected MassExporter initMassExporter() {
		MassExporter exporter = new MassExporter(BasicExporter.FileType.XML);
		exporter.addExcelToZipProcessor(processor);
		return exporter;
	}

	@Override
	protected boolean isFullName() {
		return true;
	}

}
