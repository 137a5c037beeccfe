/*
 * Shows the domain import dialog and adds a delete-unused checkbox to the base progress window. It
 * reads the uploaded XML into a DomainImportContext and asks the user to confirm before an import
 * that would replace the root type or wipe the profile's domain. startImport builds the context
 * first; its checks then either open a confirmation dialog or hand the file to the base class
 * import. initMassImporter wraps that same context in a DomainImporter. removeUnused is shared
 * state: the checkbox listener writes it, and startImport reads it when building the
 * configuration.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.DomainImporterResultProvider;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultComponentsProvider;

public class DomainImporterProgressWindow extends AbstractFileImporterProgressWindow {
    private static final Logger log = LoggerFactory.getLogger(DomainImporterProgressWindow.class);

    private static final long serialVersionUID = 5513871264418031094L;
    /**
     * False until the checkbox is ticked; its value at the moment startImport runs is what goes
     * into the import configuration.
     */
    private boolean removeUnused;
    private boolean onlyDefinition;
    private String currentProfileCode;
    private Label unusedWarning;
    private transient ImportResultHandler handler;
    private transient GuiDomainImporter guiDomainImporter;
    /**
     * Null until startImport builds it from the uploaded file; initMassImporter reads it.
     */
    private transient DomainImportContext domainImportContext;
    private DomainImportPopupValidator domainImportPopupValidator;

    public static DomainImporterProgressWindow createProgressWindow(
            GuiDomainImporter guiDomainImporter,
            ImportResultHandler handler,
            String currentProfileCode,
            DomainImportPopupValidator domainImportPopupValidator) {
        // The two factories differ only in onlyDefinition, which is false here and true in the
        // other one; with true, ImportStatusFactory reports only the type sections.
        return new DomainImporterProgressWindow(guiDomainImporter, handler, currentProfileCode, false, domainImportPopupValidator);
    }

    public static DomainImporterProgressWindow createProgressWindowOnlyWithDefinition(
            GuiDomainImporter guiDomainImporter,
            ImportResultHandler handler,
            String currentProfileCode,
            DomainImportPopupValidator domainImportPopupValidator) {
        return new DomainImporterProgressWindow(guiDomainImporter, handler, currentProfileCode, true, domainImportPopupValidator);
    }

    private DomainImporterProgressWindow(
            GuiDomainImporter guiDomainImporter,
            ImportResultHandler handler,
            String currentProfileCode,
            boolean onlyDefinition,
            DomainImportPopupValidator domainImportPopupValidator) {
        super(Messages.message("domain.view.import.progress.title"));
        this.handler = handler;
        this.guiDomainImporter = guiDomainImporter;
        this.currentProfileCode = currentProfileCode;
        this.onlyDefinition = onlyDefinition;
        this.domainImportPopupValidator = domainImportPopupValidator;
    }

    /**
     * Uruchamia import, w razie potrzeby najpierw pytajac uzytkownika o potwierdzenie.
     *
     * @param uploadedFilename nazwa pliku ze wskazaną domeną/domenami
     */
    @Override
    public void startImport(String uploadedFilename) {
        // The booleans are copied into the configuration now, so toggling the checkbox later does
        // not change this import.
        domainImportContext = DomainImportContext.of(DomainXMLUtils.getDomain(Paths.get(uploadedFilename)),
                new ImportConfiguration(removeUnused, onlyDefinition, currentProfileCode).setSimpleXml(true));

        String currentRootTypeCode = guiDomainImporter.getCurrentRootType(domainImportContext.getProfileCode(),
                currentProfileCode);

        String xmlRootTypeCode = domainImportContext.getRootTypeCode();
        // A mismatch counts only when both codes are known and differ. Two different non-null
        // codes ask for confirmation, while a null on either side skips this check.
        boolean isRootTypeDifferentInImportedXml =
                xmlRootTypeCode != null && currentRootTypeCode != null && !xmlRootTypeCode.equals(currentRootTypeCode);
        // The root-type question comes first. The removal checks run only when it does not apply,
        // and only one of the two removal checks can match.
        if (isRootTypeDifferentInImportedXml) {
            openConfirmOverrideRootDialog(uploadedFilename);
        } else {
            if (domainImportPopupValidator.requireConfirmBeforeRemoveDefinitionAndConfiguration(removeUnused, domainImportContext,
                    currentProfileCode)) {
                // The progress window is closed before the confirmation dialog opens; an accepted
                // import still goes through super.startImport from the dialog callback.
                close();
                openConfirmRemoveDefinitionAndConfigurationDialog(uploadedFilename);
            } else if (domainImportPopupValidator.requireConfirmBeforeRemoveDefinition(removeUnused, domainImportContext,
                    currentProfileCode)) {
                close();
                openConfirmRemoveDefinitionDialog(uploadedFilename);
            } else {
                // No confirmation is needed, so the base class starts the import straight away.
                super.startImport(uploadedFilename);
            }
        }
    }

    private void openConfirmRemoveDefinitionAndConfigurationDialog(String uploadedFilename) {
        openConfirmationDialog(uploadedFilename, "domain.import.validation.lostDomainDefinitionAndConfiguration");
    }

    private void openConfirmRemoveDefinitionDialog(String uploadedFilename) {
        openConfirmationDialog(uploadedFilename, "domain.import.validation.lostDomainDefinition");
    }

    private void openConfirmOverrideRootDialog(String uploadedFilename) {
        openConfirmationDialog(
                uploadedFilename,
                "domain.import.validation.overrideRootType"
        );
    }

    /**
     * All three confirmation dialogs differ only by message key and share this callback.
     */
    private void openConfirmationDialog(String uploadedFilename, String messageKey) {
        ConfirmDialogBox.openConfirmMediumDialog(
                Messages.message("common.confirm"),
                Messages.message(messageKey),
                result -> {
            if (result) {
                // Calling super skips the override above, whose checks would otherwise match again
                // and reopen the same dialog. A rejected dialog does nothing.
                super.startImport(uploadedFilename);
            }
        });
    }

    @Override
    protected MassImporter initMassImporter() {
        log.info("domain import");
        // Uses the context prepared by startImport; if this ran before it, DomainImporter would
        // get a null context.
        return new DomainImporter(handler, guiDomainImporter, domainImportContext);
    }

    @Override
    protected ImportResultComponentsProvider getImportResultComponentProvider() {
        return new DomainImporterResultProvider();
    }

    @Override
    protected void addExtraParameters(VerticalLayout layout) {
        layout.addComponent(createDeleteUnusedCheckbox());
        layout.addComponent(createDeleteUnusedWarning());
        // Adds the layout's height to the window's height, in pixels.
        setHeight(getHeight() + layout.getHeight(), Sizeable.Unit.PIXELS);
    }

    private Component createDeleteUnusedWarning() {
        unusedWarning = new Label(Messages.message("dov.product.importWithRemoving.warning"));
        unusedWarning.setStyleName("errorFont");
        unusedWarning.setVisible(false);
        return unusedWarning;
    }

    /**
     * Tworzy checkbox, czy usunac rzeczy nieuzywane w obecnym profilu.
     */
    private CheckBox createDeleteUnusedCheckbox() {
        CheckBox deleteUnused = new CheckBox(Messages.message("dov.product.importWithRemoving"));
        // The listener uses unusedWarning, which addExtraParameters creates right after this
        // checkbox, before the user can toggle it.
        deleteUnused.addValueChangeListener(event -> {
            removeUnused = event.getValue();
            unusedWarning.setVisible(removeUnused);
        });
        return deleteUnused;
    }

    /**
     * Ustawia napis informujacy, ktory plik jest przetwarzany.
     */
    @Override
    protected void currentFileMessage(int howMany, int totalFiles) {
        // howMany and totalFiles are passed as the message arguments.
        currentFile.setValue(Messages.message("dov.product.element", howMany, totalFiles));
    }

    /**
     * Ustawia pusty naglowek szczegolowego postepu.
     */
    @Override
    protected void detailedMessage() {
        detailData.setValue("");
    }

}
