/*
 * Keeps truncate rules and picks the one for a parameter code. Rules are sorted by ascending
 * priority before the first lookup after any addition, and the first matching rule wins; null
 * comes back when none matches.
 */
package pl.dormezo.mpp.mp.service.job.config;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ParamTruncateRules {

	private List<ParamTruncateRule> rules;
	private boolean sorted;

	public ParamTruncateRules() {
		rules = new ArrayList<>();
	}

	public void addRule(ParamTruncateRule rule) {
		rules.add(rule);
		sorted = false;
	}

	private void sort() {
		// List.sort is stable, so rules with equal priority keep the order they were added in.
		rules.sort(Comparator.comparingInt(ParamTruncateRule::getPriority));
		sorted = true;
	}

	public ParamTruncateRule getRule(String paramCode) {
		if (!sorted) {
			sort();
		}

		for (ParamTruncateRule rule : rules) {
			if (rule.matches(paramCode)) {
				return rule;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "ParamTruncateRules[" +
				Printer.print(rules, "rules") +
				']';
	}

}
