/*
 * Runs a context-type import from an uploaded workbook within the UI. It sets up the inherited
 * importer, validates the data, and when validation reports errors it opens a confirmation dialog
 * listing them so the user can save anyway or cancel; without errors it saves at once. Each
 * failure is shown to the user as a notification and logged.
 */
package pl.dormezo.mpp.ui.context;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.ooxml.POIXMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.imports.context.ContextExcelImporter;
import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.ui.Messages;

class ContextExcelGuiImporter extends ContextExcelImporter {

    private static final Logger log = LoggerFactory.getLogger(ContextExcelGuiImporter.class);

    /**
     * The inherited fields are set before validateData because validation and saving read them.
     * When errors exist, saveData runs later in the dialog callback, after this method has
     * returned, so the catch blocks here do not cover that save.
     */
    void importSandbox(ByteArrayOutputStream baos, ContextTypesDefinitionService service, boolean removeTypes, String currentProfileCode) {
        super.removeOldTypes = removeTypes;
        super.service = service;

        try {
            validateData(baos, currentProfileCode);

            List<String> errors = getAllErrors();

            if (!errors.isEmpty()) {
                // The message receives the error count. Each error is HTML-escaped before the
                // errors are joined with line breaks, because the label renders HTML.
                ConfirmDialogBox.createConfirm(
                        Messages.message("common.import.ignoreErrorsConfirmation", errors.size()),
                        new Label(errors.stream()
                                .map(StringEscapeUtils::escapeHtml4)
                                .collect(Collectors.joining("</br>")), ContentMode.HTML),
                        result -> {
                            if (result) {
                                saveData();
                            } else {
                                log.warn("Context import cancelled");
                            }
                        }).open();
            } else {
                saveData();
            }
        } catch (IOException e) {
            // A read failure shows a generic import-error message, while the logged entry keeps
            // the exception's own message and stack.
            Notification.show(Messages.message("context.model.import.error"));
            log.error("Import context failed: " + e.getMessage(), e);
        } catch (HyperonException e) {
            // Domain errors carry a message meant for the user, so it is shown as given.
            Notification.show(e.getMessage(), Notification.Type.ERROR_MESSAGE);
            log.error("Import context failed: ", e);

        } catch (POIXMLException e) {
            // Shows the message of the wrapped cause, or of the exception itself when there is none.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Notification.show(cause.getMessage(), Notification.Type.ERROR_MESSAGE);
            log.error("context xml parse failed: ", cause);
        }

    }

}
