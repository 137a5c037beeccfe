/*
 * Builds code-completion suggestions for a Java class by reflection: the constructor scans public
 * methods first, then public fields, and stores one suggestion per distinct key and description
 * pair. Methods carrying FetchSuggestion become localized suggestions whose description is the
 * annotation value. Other methods get a signature-and-return-type description built with
 * TypeDescriptor. Fields appear only when annotated, and because every entry goes in with
 * putIfAbsent, the first suggestion scanned for a pair wins.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester.inspector;

import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoLocalizedSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.SuggestionMode;

public class ClassDescriptor {
	private final Class<?> clazz;
	/**
	 * Keyed by key plus description, so two methods with the same rendered signature but different
	 * return types both stay, while exact repeats collapse.
	 */
	private final Map<SuggestionKey, RhinoSuggestion> suggestions = new HashMap<>();

	/**
	 * Returns the map's values view, ordered by HashMap iteration rather than by declaration.
	 */
	public Collection<RhinoSuggestion> getSuggestions() {
		return suggestions.values();
	}

	public ClassDescriptor(Class<?> clazz) {
		this.clazz = clazz;
		// Scanning runs at construction, so the suggestions are complete once the constructor
		// returns.
		scanAuto();
	}

	private void scanAuto() {
		scanMethods();
		scanFields();
	}

	private void scanMethods() {
		for (Method m : clazz.getMethods()) {
			String name = m.getName();
			// Matching is by name alone, so every overload with one of these names is skipped,
			// even one declared by the scanned class.
			if (EXCLUDED_METHODS.contains(name)) {
				continue;
			}

			Class<?>[] argTypes = m.getParameterTypes();
			Class<?> returnType = m.getReturnType();

			String argText = buildFormalParameterList(argTypes);

			String key = name + "(" + argText + ")";
			// For add(int, String[]) the key is "add(number, str...)" and the value is "add(",
			// leaving the call open for arguments; a no-argument method gets a closed "size()".
			String value = name + (argTypes.length == 0 ? "()" : "(");

			FetchSuggestion annotation = m.getAnnotation(FetchSuggestion.class);
			if (annotation != null) {
				addAnnotatedSuggestion(key, value, annotation);
				continue;
			}

			String retText = TypeDescriptor.describe(returnType);
			String description = key + " : " + retText;

			SuggestionKey suggestionKey = new SuggestionKey(key, description);
			RhinoSuggestion suggestion = new RhinoSuggestion(key, value, description);
			// putIfAbsent keeps the first suggestion seen for a pair; later duplicates from
			// getMethods are dropped.
			suggestions.putIfAbsent(suggestionKey, suggestion);
		}
	}

	private void addAnnotatedSuggestion(String key, String value, FetchSuggestion annotation) {
		String descriptionKey = annotation.value();

		SuggestionKey suggestionKey = new SuggestionKey(key, descriptionKey);
		// The annotation value serves as a description key, and the suggestion is created in
		// APPEND mode.
		RhinoSuggestion suggestion = new RhinoLocalizedSuggestion(key, value, descriptionKey, SuggestionMode.APPEND);
		suggestions.putIfAbsent(suggestionKey, suggestion);
	}


	private void scanFields() {
		// Only annotated public fields yield suggestions; the key and the value are both the bare
		// field name.
		for (Field field : clazz.getFields()) {
			FetchSuggestion annotation = field.getAnnotation(FetchSuggestion.class);
			if (annotation != null) {
				String name = field.getName();
				addAnnotatedSuggestion(name, name, annotation);
			}
		}
	}

	/**
	 * Only the final parameter is flagged as last, so a trailing array renders as varargs: (int,
	 * double[]) becomes "number, number...".
	 */
	private String buildFormalParameterList(Class<?>[] argTypes) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < argTypes.length; i++) {
			boolean last = (i == argTypes.length - 1);
			String type = TypeDescriptor.describe(argTypes[i], last);
			sb.append(type).append(last ? "" : ", ");
		}
		return sb.toString();
	}

	private static final Set<String> EXCLUDED_METHODS = new HashSet<>(Arrays.asList(
			"getClass",
			"hashCode",
			"equals",
			"toString",
			"notify",
			"notifyAll",
			"wait"
	));

	/**
	 * Lombok supplies value-based equals and hashCode, which the map lookups in putIfAbsent rely
	 * on.
	 */
	@EqualsAndHashCode
	private static class SuggestionKey {
		String key;
		String description;

		public SuggestionKey(String key, String description) {
			this.key = key;
			this.description = description;
		}
	}
}
