/*
 * Collects the validation errors found for one property; the result counts as successful exactly
 * when no error has been added.
 */
package pl.dormezo.mpp.mp.context.validation;

import java.util.LinkedList;
import java.util.List;

public class PropertyValidationResult {

	private List<ValidationMessage> errors = new LinkedList<>();

	public PropertyValidationResult() {
	}

	public void addError(String messageKey, String message) {
		errors.add(new ValidationMessage(messageKey, message));
	}

	public void addError(String messageKey) {
		// Stores the key with a null message, so ValidationMessage.toString leaves out the msg
		// part.
		addError(messageKey, null);
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public boolean hasError() {
		return !isSuccess();
	}

	public List<ValidationMessage> getErrors() {
		return errors;
	}

}
