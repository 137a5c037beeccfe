/*
 * Adapts a DomainValidator to the import: it fetches the profile's region codes and current root
 * type code from the domain service and runs the validator. It then copies the critical errors
 * into a validation result, along with an element total. The validator's results are read back
 * through its getters after the validate call.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.Set;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.validator.DomainValidationResult;
import pl.dormezo.mpp.imports.domain.xml.DomainValidator;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;

/**
 * Runs an XML domain validator against the regions and the root type of the target profile.
 */
public class DomainImportValidator {
    private final DomainExpImpService domainService;
    private final DomainValidator validator;

    public DomainImportValidator(DomainExpImpService domainService, DomainValidator validator) {
        this.domainService = domainService;
        this.validator = validator;
    }

    public DomainValidationResult validate(DomainDefinition domain, ImportConfiguration importConfiguration) {
        String profile = importConfiguration.getProfileCode();
        boolean onlyDefinition = importConfiguration.isOnlyDefinition();
        // The profile code is passed as both arguments of each service call.
        validator.validate(domain, domainService.getRegionCodes(profile, profile),
                domainService.getCurrentRootTypeCode(profile, profile), onlyDefinition);
        Set<ValidationMessage> messages = validator.getCriticalErrors().stream()
                .map(msg -> new ValidationMessage(msg.getLevel(), msg.getMessage()))
                .collect(Collectors.toSet());
        // The total uses the same onlyDefinition flag that validate was given.
        return DomainValidationResult.createResultWithMessages(validator.getTotal(onlyDefinition), messages);
    }
}
