/*
 * Holds one user's past global searches in a deque, where each new search is pushed to the front
 * so the back holds the one added earliest.
 */
package pl.dormezo.mpp.ui.search.global;

import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.mp.api.dto.search.global.HistoricGlobalSearchDto;

/**
 * @see HistoricGlobalSearchDto
 * @see GlobalSearchHistory
 * @see GlobalSearchView
 */

@EqualsAndHashCode
@ToString
class GlobalSearchUserHistory {
    @Getter
    private Deque<HistoricGlobalSearchDto> globalSearchHistory = new LinkedList<>();

    void add(HistoricGlobalSearchDto globalSearchDto) {
        globalSearchHistory.addFirst(globalSearchDto);
    }

    int getHistorySize() {
        return globalSearchHistory.size();
    }

    Date getLatestEntryDate() {
        // Reads the back of the deque, the earliest added entry; returns null when empty.
        return globalSearchHistory.isEmpty() ? null : globalSearchHistory.getLast().getSearchDate();
    }

    void removeLatestEntry() {
        // Drops the back entry, the earliest added; an empty history throws
        // NoSuchElementException.
        globalSearchHistory.removeLast();
    }
}
