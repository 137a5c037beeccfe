package pl.dormezo.mpp.ui.mp.function.details;

import java.util.List;

import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;

/**
 * Gives the editor suggestions for the text typed before the cursor.
 */
public interface SuggestionProvider {

    List<RhinoSuggestion> getSuggestions(String word, String args, String code);
}
