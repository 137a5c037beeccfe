/*
 * Immutable value for one editor suggestion: the text shown, the value inserted, a description,
 * the insertion mode and optional left and right decorators.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

public class RhinoSuggestion {

	private final String display;
	private final String value;
	private final String description;
	private final SuggestionMode mode;

	private final String leftDecorator;
	private final String rightDecorator;


	public RhinoSuggestion(String display, String value, String description,
			SuggestionMode mode, String leftDecorator, String rightDecorator) {
		this.display = display;
		this.value = value;
		this.description = description;
		this.mode = mode;

		this.leftDecorator = leftDecorator;
		this.rightDecorator = rightDecorator;
	}

	public RhinoSuggestion(String display, String value, String description,
			SuggestionMode mode) {
		// Leaves both decorators null.
		this(display, value, description, mode, null, null);
	}

	public RhinoSuggestion(String display, String value, String description) {
		// Without a mode, the suggestion defaults to APPEND.
		this(display, value, description, SuggestionMode.APPEND);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For example, display "max", value "max()" and description "Largest" give "max : max() //
		// Largest"; a null field prints as "null".
		sb.append(display).append(" : ").append(value).append(" // ").append(description);
		return sb.toString();
	}

	public String getDisplay() {
		return display;
	}

	public String getValue() {
		return value;
	}

	/**
	 * RhinoLocalizedSuggestion overrides this to return a looked-up text instead of the stored
	 * field.
	 */
	public String getDescription() {
		return description;
	}

	public SuggestionMode getMode() {
		return mode;
	}

	public String getLeftDecorator() {
		return leftDecorator;
	}

	public String getRightDecorator() {
		return rightDecorator;
	}
}
