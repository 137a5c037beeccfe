/*
 * Declares a contract for validating function bodies, where implementations take a
 * ValidationResult and return one.
 */
package pl.dormezo.mpp.mp.service.function;

import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

public interface FunctionBodyValidator {

    ValidationResult validateAndDecorate(ValidationResult resultToDecorate);

    /**
     * The default ignores the dto and returns a newly constructed ValidationResult.
     */
    default ValidationResult validate(FunctionImplDto dto) {
        return new ValidationResult();
    }
}
