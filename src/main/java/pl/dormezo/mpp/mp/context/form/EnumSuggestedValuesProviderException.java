/*
 * Package-private unchecked exception that carries a message with its underlying cause.
 */
package pl.dormezo.mpp.mp.context.form;

final class EnumSuggestedValuesProviderException extends RuntimeException {
	EnumSuggestedValuesProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
