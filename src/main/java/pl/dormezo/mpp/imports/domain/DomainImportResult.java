/*
 * Carries the outcome of one domain import: a general status and message from the base result,
 * plus either a validation result or a post-import domain status, which decides the reported
 * element count. The builder-style with methods change and return the same instance, so they can
 * be chained after construction. A validation result is stored only when it has warnings or is
 * invalid. The three isValidation checks need both the matching status and that stored result.
 * JSON reading goes through the custom deserializer named in the annotation.
 */
package pl.dormezo.mpp.imports.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.domain.history.jackson.DomainImportResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.domain.validator.DomainValidationResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(using = DomainImportResultDeserializer.class)
public class DomainImportResult extends ImportResult {


    // validation result
    private DomainValidationResult validationResult;

    // After import
    private DomainImportStatus domainImportStatus;

    /**
     * Used when the import ends with only a message and no domain status, so getImportCounter
     * falls back to the base class.
     */
    public DomainImportResult(GeneralImportStatus importStatus, String message) {
        super(importStatus);
        this.setMessage(message);
    }


    /**
     * Used after the import has run; the domain status then feeds getImportCounter unless a
     * validation result is attached later.
     */
    public DomainImportResult(GeneralImportStatus importStatus, DomainImportStatus domainImportStatus) {
        super(importStatus);
        this.domainImportStatus = domainImportStatus;
    }

    /**
     * After validation.
     *
     * @param validationResult the validation result
     * @return import result
     */
    public DomainImportResult withValidationResult(DomainValidationResult validationResult) {
        // The checks run in this order, so a result that is both invalid and with warnings ends as
        // ERROR. A result with neither leaves the status and the stored validation result
        // untouched.
        if (validationResult.isWithWarnings()) {
            this.importStatus = GeneralImportStatus.WARNING;
            this.validationResult = validationResult;
        }
        if (validationResult.isInvalid()) {
            this.importStatus = GeneralImportStatus.ERROR;
            this.validationResult = validationResult;
        }
        return this;
    }

    /**
     * Sets the status message when it is not null.
     *
     * @param message the message
     * @return import result
     */
    public DomainImportResult withStatusMessage(String message) {
        if (message != null) {
            this.setMessage(message);
        }
        return this;
    }

    @Override
    public int getImportCounter() {
        // A stored validation result takes precedence over the domain status. For example, 3
        // elements and 2 types in the domain status give 5 only when no validation result is
        // stored.
        if (validationResult != null) {
            // Number of elements covered by the validation
            return validationResult.getTotalElementsCount();
        } else if (domainImportStatus != null) {
            // Number of imported elements
            return domainImportStatus.getHowManyElements() + domainImportStatus.getHowManyTypes();
        }
        return super.getImportCounter();
    }

    public boolean isValidationError() {
        // Status and stored result must agree, so a status set to ERROR by other means, with no
        // invalid result stored, gives false.
        return importStatus == GeneralImportStatus.ERROR && validationResult != null && validationResult.isInvalid();
    }

    public boolean isValidationWarning() {
        return importStatus == GeneralImportStatus.WARNING && validationResult != null && validationResult.isWithWarnings();
    }

    public boolean isValidationErrorOrWarning() {
        return isValidationError() || isValidationWarning();
    }

}
