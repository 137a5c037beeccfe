/*
 * Resolves Spring placeholders as usual, while keeping every loaded property and each
 * placeholder's first resolved value in static maps. Other code can read the properties through
 * the static getters, and either map can be logged. Logging sorts the keys and pads them to a
 * common width. It shows "***" instead of any value whose key fully matches the exclusion pattern.
 */
package pl.dormezo.mpp.utils.spring;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class HyperonPropertyProvider extends PropertyPlaceholderConfigurer {
	private static final Logger log = LoggerFactory.getLogger(HyperonPropertyProvider.class);

	/**
	 * Static, so the contents are shared by all instances and outlive one context; a later load
	 * overwrites keys of the same name.
	 */
	private static Map<String, String> propertiesMap = new HashMap<>();
	private static Map<String, String> placeholdersMap = new HashMap<>();
	private static Pattern excludeFromLoggingPattern;

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) {
		super.processProperties(beanFactory, props);
		copyProperties(props);
		printProperties();
	}

	@Override
	protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
		String value = super.resolvePlaceholder(placeholder, props, systemPropertiesMode);

		// Placeholders containing ':' are never recorded, and a name already in the map is
		// skipped, so each name is logged and stored once.
		if (!placeholder.contains(":") && !placeholdersMap.containsKey(placeholder)) {
			if (log.isInfoEnabled()) {
				log.info("resolving placeholder [{}] to: [{}]", placeholder, mask(placeholder, value));
			}
			placeholdersMap.put(placeholder, value);
		}

		return value;
	}

	public static String getProperty(String name) {
		return propertiesMap.get(name);
	}

	public static Map<String, String> getProperties() {
		// Hands out a copy, so callers cannot change the stored map.
		return new HashMap<>(propertiesMap);
	}

	public static void printPlaceholders() {
		printMap(placeholdersMap, "Resolved {} placeholders during context creation:");
	}

	private void copyProperties(Properties props) {
		for (Object key : props.keySet()) {
			String keyStr = String.valueOf(key);
			String valueStr = props.getProperty(keyStr);
			propertiesMap.put(keyStr, valueStr);
		}
	}

	private void printProperties() {
		printMap(propertiesMap, "Loaded {} properties from property files:");
	}

	private static void printMap(Map<String, String> map, String title) {
		log.info(title, map.size());
		int maxKeyLen = findMaxKeyLength(map);

		SortedSet<String> sortedKeys = new TreeSet<>(map.keySet());
		for (String key : sortedKeys) {
			String value = map.get(key);
			value = mask(key, value);
			if (log.isInfoEnabled()) {
				log.info("  {} : {}", StringUtils.rightPad(key, maxKeyLen), value);
			}
		}
	}

	private static int findMaxKeyLength(Map<String, String> map) {
		// The width never falls below 20: for the keys "a" and "longer" the result is 20.
		int maxKeyLen = 20;
		for (String key : map.keySet()) {
			maxKeyLen = Math.max(key.length(), maxKeyLen);
		}
		return maxKeyLen;
	}

	public void setExcludeFromLogging(String excludeFromLogging) {
		// Masking only applies to output logged after this is set, and matches() requires the
		// entire key to match.
		excludeFromLoggingPattern = Pattern.compile(excludeFromLogging);
	}

	private static String mask(String key, String value) {
		if (excludeFromLoggingPattern != null && excludeFromLoggingPattern.matcher(key).matches()) {
			return "***";
		}
		return value;
	}
}
