/*
 * Hands out one RecentHistory per current login, created on first request; callers without a login
 * all share the "NOT_LOGGED" history.
 */
package pl.dormezo.mpp.ui.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.LoginHelper;

@Component
public class RecentProvider {
	private Map<String, RecentHistory> histories = new ConcurrentHashMap<>();

	RecentHistory getRecent() {
		String login = LoginHelper.getCurrentUserName();
		if (login == null) {
			login = "NOT_LOGGED";
		}
		// computeIfAbsent creates at most one history per key, even under concurrent calls.
		return histories.computeIfAbsent(login, (String log) -> new RecentHistory());
	}
}
