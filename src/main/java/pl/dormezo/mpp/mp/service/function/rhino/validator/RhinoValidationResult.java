package pl.dormezo.mpp.mp.service.function.rhino.validator;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

/** Validation result of a Rhino function; filled by {@link CompilationValidationErrorReporter}. */
public class RhinoValidationResult extends ValidationResult {
}
