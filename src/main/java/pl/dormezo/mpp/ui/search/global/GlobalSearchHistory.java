/*
 * Keeps global search history per user in memory, capped by one total limit shared across all
 * users (60 unless the property overrides it). addToHistory creates a user's history on demand,
 * appends the search, and then trims entries while the total across users exceeds the limit.
 * removeOldestEntry picks which user loses an entry on each trim. getHistoricEntries returns a
 * user's history and registers an empty one for unknown users.
 */
package pl.dormezo.mpp.ui.search.global;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;

/**
 * Handles global search history.
 */
@Component
class GlobalSearchHistory {

    /**
     * A single total across all users, not a per-user cap.
     */
    private final int globalHistoryLimit;
    private Map<String, GlobalSearchUserHistory> userNameToSearchHistoryMapping;

    GlobalSearchHistory(@Value("${mpp.global.search.global.history.limit:60}")int globalHistoryLimit) {
        this.globalHistoryLimit = globalHistoryLimit;
        userNameToSearchHistoryMapping = new ConcurrentHashMap<>();
    }

    /**
     * Add entry to global search history.
     *
     * @param userName the user name
     * @param globalSearchDto the global search dto
     */
    synchronized void addToHistory(String userName, HistoricGlobalSearchDto globalSearchDto) {
        if (! userNameToSearchHistoryMapping.containsKey(userName)) {
            // putIfAbsent keeps creation from replacing a history added concurrently by
            // getHistoricEntries, which is not synchronized.
            userNameToSearchHistoryMapping.putIfAbsent(userName, new GlobalSearchUserHistory());
        }
        GlobalSearchUserHistory userHistory = userNameToSearchHistoryMapping.get(userName);
        userHistory.add(globalSearchDto);
        checkHistoryLimit();
    }

    private void checkHistoryLimit() {
        // The total is summed once and then counted down, one per removal; with a limit of 60 and
        // a total of 62, two entries are removed.
        for (int historySize = getCurrentHistorySize(); historySize > globalHistoryLimit; historySize--) {
            removeOldestEntry();
        }
    }

    private int getCurrentHistorySize() {
        int counter = 0;
        for (Map.Entry<String, GlobalSearchUserHistory> entry: userNameToSearchHistoryMapping.entrySet()) {
            counter += entry.getValue().getHistorySize();
        }
        return counter;
    }

    private void removeOldestEntry() {
        Date latestDate = null;
        String userNameWithLatestHistoryEntry = null;
        // Picks the user whose latest entry date is earliest. A null date is adopted only while no
        // date has been chosen, and is replaced by the next user's date.
        for (Map.Entry<String, GlobalSearchUserHistory> entry: userNameToSearchHistoryMapping.entrySet()) {
            Date latestUserHistoryDate = entry.getValue().getLatestEntryDate();
            if (latestDate == null) {
                latestDate = latestUserHistoryDate;
                userNameWithLatestHistoryEntry = entry.getKey();
            } else if (latestUserHistoryDate != null
                       && latestUserHistoryDate.before(latestDate)) {
                latestDate = latestUserHistoryDate;
                userNameWithLatestHistoryEntry = entry.getKey();
            }
        }
        // Removes that user's latest entry, one entry per call.
        userNameToSearchHistoryMapping.get(userNameWithLatestHistoryEntry).removeLatestEntry();
    }

    /**
     * Get historic entries for user.
     *
     * @param userName the user name
     * @return the collection
     */
    Collection<HistoricGlobalSearchDto> getHistoricEntries(String userName) {
        // An unknown user gets an empty list and an empty history registered for later additions.
        if (! userNameToSearchHistoryMapping.containsKey(userName)) {
            userNameToSearchHistoryMapping.putIfAbsent(userName, new GlobalSearchUserHistory());
            return Collections.emptyList();
        }
        return userNameToSearchHistoryMapping.get(userName).getGlobalSearchHistory();
    }
}
