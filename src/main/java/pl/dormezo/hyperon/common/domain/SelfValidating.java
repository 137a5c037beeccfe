package pl.dormezo.hyperon.common.domain;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * An object that checks its own bean validation constraints, usually at the end of its
 * constructor.
 */
public abstract class SelfValidating<T> {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * @throws ConstraintViolationException if any constraint of this object is violated
     */
    @SuppressWarnings("unchecked")
    protected void validate() {
        Set<ConstraintViolation<T>> violations = VALIDATOR.validate((T) this);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }
}
