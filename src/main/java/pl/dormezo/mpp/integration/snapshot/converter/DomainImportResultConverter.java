/*
 * Maps a domain import result to its transfer object. A common part holding the status and message
 * is always built first, and its status chooses the rest. OK copies the domain import status as
 * text. Otherwise a present validation result supplies the distinct full messages and their count,
 * while an absent one reports a single invalid element carrying the source message. The converter
 * holds no state, so one instance can be reused.
 */
package pl.dormezo.mpp.integration.snapshot.converter;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.validator.DomainValidationResult;
import pl.dormezo.mpp.integration.model.snapshot.imp.ImportElementResultDto;
import pl.dormezo.mpp.integration.model.snapshot.imp.domain.DomainImportResultDto;

public class DomainImportResultConverter implements Function<DomainImportResult, DomainImportResultDto> {

    @Override
    public DomainImportResultDto apply(DomainImportResult source) {
        final var commonDto = getCommonResult(source);
        final var builder = DomainImportResultDto
                .builder()
                .commonResult(commonDto);

        // On OK the count, validity and message fields are never set, so they keep the builder's
        // defaults.
        if (commonDto.getStatus() == GeneralImportStatus.OK) {
            // String.valueOf turns a null status into the text "null" rather than failing.
            builder.domainImportStatus(String.valueOf(source.getDomainImportStatus()));
        } else {
            final var validationResult = source.getValidationResult();
            if (validationResult != null) {
                buildImportResultWitValidation(source, builder, validationResult);
            } else {
                buildImportErrorResult(source, builder);
            }
        }

        return builder
                .build();
    }

    private void buildImportErrorResult(DomainImportResult source, DomainImportResultDto.DomainImportResultDtoBuilder builder) {
        // Without validation detail, the count is fixed at 1, valid is false, the message set is
        // empty and the source message fills the status field.
        builder
                .invalidElementsCount(1)
                .valid(false)
                .validationMessages(Collections.emptySet())
                .domainImportStatus(source.getMessage());
    }

    private void buildImportResultWitValidation(
            DomainImportResult source,
            DomainImportResultDto.DomainImportResultDtoBuilder builder,
            DomainValidationResult validationResult
    ) {
        final var validationErrorFullMessages = getValidationMessages(validationResult);
        // The count is the size of a set, so equal messages count once: three messages with two
        // identical full texts give 2. valid comes from isValidationError, not from the count, so
        // the two can disagree.
        builder
                .invalidElementsCount(validationErrorFullMessages.size())
                .valid(!source.isValidationError())
                .validationMessages(validationErrorFullMessages)
                .domainImportStatus(String.valueOf(source.getDomainImportStatus()));
    }

    private Set<String> getValidationMessages(DomainValidationResult validationResult) {
        return validationResult
                .getValidationMessages()
                .stream()
                .map(XMLValidationMessage::fullMessage)
                .collect(Collectors.toSet());
    }

    private ImportElementResultDto getCommonResult(DomainImportResult source) {
        return ImportElementResultDto.builder()
                .status(source.getImportStatus())
                .message(source.getMessage())
                .build();
    }
}
