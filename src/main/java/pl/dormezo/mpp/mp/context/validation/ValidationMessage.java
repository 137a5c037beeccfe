/*
 * Pairs a message key with optional message text; toString appends the text only when it is not
 * null.
 */
package pl.dormezo.mpp.mp.context.validation;

public class ValidationMessage {

	private final String messageKey;

	private String message;


	/**
	 * Leaves message null, so getMessage returns null for messages built this way.
	 */
	public ValidationMessage(String messageKey) {
		this.messageKey = messageKey;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(128);
		sb.append("ValidationMsg[key=").append(messageKey);
		if (message != null) {
			sb.append(", msg=").append(message);
		}
		sb.append('}');
		return sb.toString();
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getMessage() {
		return message;
	}

	public ValidationMessage(String messageKey, String message) {
		this.messageKey = messageKey;
		this.message = message;
	}


}
