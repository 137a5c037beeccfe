package pl.dormezo.mpp.mp.service.function.rhino.suggester;

/**
 * How a chosen suggestion is put into the edited text: appended as is, or in quotation marks.
 */
public enum SuggestionMode {
    APPEND, QUOTATION
}
