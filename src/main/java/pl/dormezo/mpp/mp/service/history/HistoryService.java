/*
 * Declares the read side of an element's published-change history, selected by element code and
 * element type: a paged list, a full list and a count.
 */
package pl.dormezo.mpp.mp.service.history;

import java.util.List;

import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;

/** History of the published changes of an element. */
public interface HistoryService {

    /**
     * The Pageable picks which slice of the history is returned.
     */
    List<WorkSessionElementHistoryDto> findHistory(String elementCode, MpElementType type, Pageable pageable);

    /**
     * Gives the whole history with no paging.
     */
    List<WorkSessionElementHistoryDto> findHistory(String elementCode, MpElementType type);

    /**
     * Counts the entries without loading them, for example to work out the number of pages for the
     * paged variant.
     */
    int countHistory(String elementCode, MpElementType type);
}
