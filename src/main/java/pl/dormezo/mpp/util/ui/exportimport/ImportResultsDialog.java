/*
 * Summary dialog shown after a mass import: the uploaded file name, then either the import's
 * exception message or the provider's result grid. The constructor reads the column header and the
 * status from the importer and builds the whole body. Both labels render HTML, so every dynamic
 * value is escaped before it is wrapped in bold tags.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

@SuppressWarnings("Duplicates")
public class ImportResultsDialog extends InfoDialogBox {

    private static final long serialVersionUID = -3054778949755839776L;

    private final String uploadedFileName;
    private final String columnHeader;
    private final transient ImportStatus result;
    private final transient ImportResultComponentsProvider resultGridProvider;

    ImportResultsDialog(String uploadedFileName, MassImporter importer, ImportResultComponentsProvider resultGridProvider, InfoBoxResultHandler event){
        super(event);
        this.uploadedFileName = uploadedFileName;
        this.columnHeader = importer.getObjectHeader();
        this.result = importer.getImportStatus();
        this.resultGridProvider = resultGridProvider;
        initBodyDialog();
    }

    private void initBodyDialog() {
        addFilenameLabel();
        // The exception branch needs both an unfinished import and a recorded exception. A
        // finished import with an exception, or an unfinished one without one, still shows the
        // grid. Only the grid branch sets the provider's height.
        if (!result.isFinished() && result.getException() != null) {
            showDetailsWhenException(result);
        } else {
            resultGridProvider.showDetails(result, columnHeader, getLayout());
            setHeight(resultGridProvider.getImportResultDialogHeight(), Unit.PIXELS);
        }
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("import.importSummary"));
        // The dialog is 1000 px wide, and the providers' column widths are sized to fit inside it.
        setWidth(1000f, Unit.PIXELS);
    }

    private void showDetailsWhenException(ImportStatus result) {
        // The message is escaped before the <b> wrapper is added, because the label renders HTML.
        // Only the wrapper tags stay markup: "a<b" becomes "<b>a&lt;b</b>".
        String exceptionMessageBold = boldValue(StringEscapeUtils.escapeHtml4(result.getException().getMessage()));
        getLayout().addComponent(new Label(Messages.message("import.progressWindow.error", exceptionMessageBold), ContentMode.HTML));
    }

    private void addFilenameLabel() {
        String uploadedFilenameBold = boldValue(getUploadedFilenameFullPath());
        getLayout().addComponent(new Label(Messages.message("import.progressWindow.file", uploadedFilenameBold), ContentMode.HTML));
    }

    /**
     * Does no escaping itself, so callers escape the value first.
     */
    private String boldValue(String valueToBold){
        return String.format("<b>%s</b>", valueToBold);
    }

    private String getUploadedFilenameFullPath() {
        // Only the final file name from the stored path is shown, HTML-escaped because the label
        // renders HTML.
        return StringEscapeUtils.escapeHtml4(WorkDirUtils.getFilenameFromFullPath(uploadedFileName));
    }
}
