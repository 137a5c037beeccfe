/*
 * Gives every implementing domain import validator the shared singleton configuration, definition
 * and reference validators through default methods, which implementations may override.
 */
package pl.dormezo.mpp.imports.domain.validator;

public interface DomainStructureValidator extends DomainImportValidator {

    default ConfigurationValidator getConfigurationValidator() {
        return ConfigurationValidator.getInstance();
    }

    default DomainDefinitionValidator getDomainDefinitionValidator() {
        return DomainDefinitionValidator.getInstance();
    }

    default ReferenceValidator getReferenceValidator() {
        return ReferenceValidator.getInstance();
    }
}
