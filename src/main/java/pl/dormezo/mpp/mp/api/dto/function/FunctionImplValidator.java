package pl.dormezo.mpp.mp.api.dto.function;

import org.springframework.validation.Validator;

/** Validator of one kind of function implementation, run by {@link FunctionDtoValidator} for the kinds it supports. */
public interface FunctionImplValidator extends Validator {
}
