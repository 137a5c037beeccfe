/*
 * Imports domain collection elements from text lines of the form code;name into the collection
 * held by a DomainCollectionElementComponent, writing one status entry per line into a shared
 * ImportStatus. importElements does all the work: it splits each line, builds a
 * DomainElementBasicDto for the component's collection, checks it first with
 * DomainElementValidator and then for a unique code through the component, and only then adds it.
 * The MassImporter callbacks for upload processing, progress and result handling do nothing here,
 * so besides the added elements the status read through getImportStatus is the only output.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import java.util.Collection;

import org.springframework.validation.BindException;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;

class CSVDomainElementImporter implements MassImporter {

    private static final String SEPARATOR = ";";

    /**
     * Collects statuses across every importElements call on this instance, since nothing here ever
     * resets it.
     */
    private ImportStatus importStatus = new ImportStatus();

    private DomainCollectionElementComponent elementComponent;

    CSVDomainElementImporter(DomainCollectionElementComponent elementComponent) {
        this.elementComponent = elementComponent;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
    }

    @Override
    public void processUploadedFile() {
    }

    @Override
    public ImportStatus getImportStatus() {
        return this.importStatus;
    }

    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "domain.element.code";
    }

    @Override
    public void handleResult() {
    }

    /**
     * Each line is handled on its own, so a bad line only adds an error entry and the loop goes
     * on. Example: "A1;Alpha" gives code A1 and name Alpha. "A1;Alpha;X" splits into 3 parts and
     * "A1" into 1, so both are rejected. "A1;" is also rejected, because String.split drops
     * trailing empty strings and leaves 1 part.
     */
    void importElements(Collection<String> codeWithNames) {
        int collectionId = elementComponent.getCollectionId();
        for (String codeWithName : codeWithNames) {
            String[] splittedPair = codeWithName.split(SEPARATOR);
            if (splittedPair.length != 2) {
                // a line made only of separators splits into an empty array
                String code = splittedPair.length > 0 ? splittedPair[0] : codeWithName;
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                        null, Messages.message("domain.validation.element.file.import.invalid.delimiter", SEPARATOR), false,
                        ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR).withCode(code));
                continue;
            }
            final DomainElementBasicDto dto = createDomainElementBasicDto(collectionId, splittedPair);

            final ValidationStatus validationStatus = validate(dto);
            if (validationStatus.isValid()) {
                processValidElement(splittedPair[0], dto);
            } else {
                processInvalidElement(splittedPair[0], validationStatus.errorMessage);
            }
        }
    }

    private void processInvalidElement(String elementCode, String errorMessage) {
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(
                null, errorMessage, false,
                ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR).withCode(elementCode));
    }

    private DomainElementBasicDto createDomainElementBasicDto(int collectionId, String[] splittedPair) {
        DomainElementBasicDto dto = new DomainElementBasicDto(splittedPair[0], collectionId);
        dto.setName(splittedPair[1]);

        return dto;
    }

    /**
     * The validator runs before the uniqueness lookup, so the component is only queried for
     * elements that pass the format checks; a failure reports the BindException message.
     */
    private ValidationStatus validate(DomainElementBasicDto element) {
        BindException errors = new BindException(element, "element");

        DomainElementValidator elementValidator = new DomainElementValidator();
        elementValidator.validate(element, errors);

        if (errors.hasErrors()) {
            return new ValidationStatus(false, errors.getMessage());
        }

        // A duplicate code gives an invalid status whose message names that code.
        boolean uniqueCode = elementComponent.isElementUniqueInCollection(element);
        return new ValidationStatus(uniqueCode, uniqueCode ? null : Messages.message("domain.validation.element.not.unique", element.getCode()));
    }

    /**
     * The element is handed to the component before its success entry is recorded.
     */
    private void processValidElement(String code, DomainElementBasicDto dto) {
        elementComponent.addElement(dto);
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(true).withCode(code));
    }

    /**
     * Pairs the validity flag with the message to report, which is null only when the element is
     * valid.
     */
    private class ValidationStatus {
        private boolean validated;
        private String errorMessage;

        ValidationStatus(boolean validated, String errorMessage) {
            this.validated = validated;
            this.errorMessage = errorMessage;
        }

        boolean isValid() {
            return validated;
        }
    }
}
