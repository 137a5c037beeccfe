/*
 * Opens a progress window that exports system roles to an XLSX file. The constructor builds an
 * Excel roles processor from the role and right services, then hands control to the superclass,
 * which obtains a MassExporter from initMassExporter that wraps that processor.
 */
package pl.dormezo.mpp.ui.authorization.roles.export;

import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelRolesToFileProcessor;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class RolesExporterProgressWindow extends AbstractExporterProgressWindow {

	private static final long serialVersionUID = 5416660997358387457L;

	/**
	 * Transient, so the processor is not serialized with the window and is null after
	 * deserialization.
	 */
	private transient ReportToFileProcessor processor;

	public RolesExporterProgressWindow(SystemRoleManagementService roleService,
			SystemRightService rightService,
			String currentProfileCode) {
		super(Messages.message("settings.roles.export.title"), false, true, currentProfileCode);
		// processor is assigned before super.init() so it is already set if init leads to
		// initMassExporter, which reads it.
		processor = new ExcelRolesToFileProcessor(roleService, rightService);
		super.init();
	}

	@Override
	protected String getExportedResourceTypeName() {
		return "roles";
	}

	@Override
	protected MassExporter initMassExporter() {
		MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
		// The single processor is registered to put its Excel output into a zip.
		exporter.addExcelToZipProcessor(processor);
		return exporter;
	}
}
