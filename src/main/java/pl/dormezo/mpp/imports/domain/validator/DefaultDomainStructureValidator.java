/*
 * Runs the structural checks of a domain import over a shared validation context: type definitions
 * first, then element configuration when it applies, then cross-references, with findings recorded
 * as messages in the context. Afterwards it starts the first progress step, sized from the
 * context's totals, and reports a missing element section when a full import expects one.
 */
package pl.dormezo.mpp.imports.domain.validator;

import pl.dormezo.mpp.utils.Messages;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;

@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultDomainStructureValidator implements DomainStructureValidator {

    private final DomainExpImpService domainExpImpService;

    @Override
    public void validate(DomainImportValidationContext ctx) {
        doValidation(ctx);

        // Read only after doValidation, so counting done during the passes, such as
        // checkConfiguration's per-element increments, is already included.
        int totalElements = ctx.getTotal(ctx.isOnlyDefinition());

        ctx.getImportConfiguration().getProgressListener().nextFile(Messages.message("domain.import.step1"), totalElements + 1);

        // In this case shouldValidateConfiguration skipped the configuration pass, so the missing
        // section is reported here instead.
        if (!ctx.isOnlyDefinition() && ctx.getDomain().getDomainElements() == null) {
            ctx.addValidationMessage(new ValidationMessage("XML", Messages.message("domain.import.noElements")));
        }
    }

    private void doValidation(DomainImportValidationContext ctx) {
        DomainDefinition domainDefinition = ctx.getDomain();

        validateDefinition(ctx, domainDefinition);

        validateConfiguration(ctx, domainDefinition);

        // Runs regardless of the definition-only flag or of earlier critical errors.
        validateReferences(ctx);
    }

    private void validateDefinition(DomainImportValidationContext ctx, DomainDefinition domainDefinition) {
        getDomainDefinitionValidator().checkDefinition(domainDefinition.getDomainTypes().getDomainType(), ctx);
    }

    private void validateConfiguration(DomainImportValidationContext ctx, DomainDefinition domainDefinition) {
        if (shouldValidateConfiguration(ctx, domainDefinition)) {
            List<String> regionCodes = domainExpImpService.getRegionCodes(ctx.getConfigurationProfileCode(), ctx.getConfigurationProfileCode());
            getConfigurationValidator().checkConfiguration(domainDefinition.getDomainElements().getDomainElement(), regionCodes, ctx);
        }
    }

    private static boolean shouldValidateConfiguration(DomainImportValidationContext ctx, DomainDefinition domainDefinition) {
        // Because validateDefinition runs first, a critical error it records stops this pass; a
        // definition-only import or a missing element section also skips it.
        return !ctx.isOnlyDefinition() && !ctx.hasCriticalErrors() && domainDefinition.getDomainElements() != null;
    }


    private void validateReferences(DomainImportValidationContext ctx) {
        getReferenceValidator().checkAllReferencedElementsExists(ctx);
    }

}
