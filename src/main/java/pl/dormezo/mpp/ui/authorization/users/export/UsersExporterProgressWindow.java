/*
 * Progress window that exports users to an XLSX file. It builds an Excel users processor from the
 * given user service and hands it to a MassExporter created in initMassExporter.
 */
package pl.dormezo.mpp.ui.authorization.users.export;

import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.hyperon.ui.component.dialog.AbstractExporterProgressWindow;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelUsersToFileProcessor;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BasicExporter;

public class UsersExporterProgressWindow extends AbstractExporterProgressWindow {
    private static final long serialVersionUID = 6728936920313719003L;
    private transient ReportToFileProcessor processor;

    public UsersExporterProgressWindow(UserManagementService userService, String currentProfileCode) {
        super(Messages.message("settings.users.export.title"), false, true, currentProfileCode);
        // Assigned before super.init(), so the processor is already set when the inherited
        // initialisation runs.
        processor = new ExcelUsersToFileProcessor(userService);
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        // Resource type name that the base window asks for.
        return "users";
    }

    @Override
    protected MassExporter initMassExporter() {
        // XLSX output, with the single users processor added through addExcelToZipProcessor.
        MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
        exporter.addExcelToZipProcessor(processor);
        return exporter;
    }
}
