/*
 * Contract for checks run against a domain import validation context.
 */
package pl.dormezo.mpp.imports.domain.validator;

public interface DomainImportValidator {

	void validate(DomainImportValidationContext context);
}
