package pl.dormezo.mpp.mp.service.function.rhino.suggester;

/**
 * Lokalizowana wersja podpowiedzi do edytora wyrażeń w MP.
 * Lokalizowana jest wartość pola descriptionKey, które służy jako klucz w plikach z lokalizowanymi
 * podpowiedziami.
 *
 */
public class RhinoLocalizedSuggestion extends RhinoSuggestion {

	/**
	 * Holds the raw key; the superclass description stores the same key, so toString shows the
	 * key, not the text.
	 */
	private String descriptionKey;
	
	public RhinoLocalizedSuggestion(String display, String value,
			String description, SuggestionMode mode, String leftDecorator,
			String rightDecorator) {
		super(display, value, description, mode, leftDecorator, rightDecorator);
		this.descriptionKey = description;
	}

	public RhinoLocalizedSuggestion(String display, String value,
			String description, SuggestionMode mode) {
		this(display, value, description, mode, null, null);
	}

	/**
	 * Resolved on every call through SuggestionProvider, which must already be initialized or this
	 * fails.
	 */
	@Override
	public String getDescription() {
		return SuggestionProvider.suggestionMessage(descriptionKey);
	}

}
