/*
 * Functional interface, so a lambda can build the suggestion list.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

import java.util.List;

@FunctionalInterface
public interface Suggester {

	List<RhinoSuggestion> getSuggestions(String contextToken, String args, String body, String profile);

}
