package pl.dormezo.mpp.mp.dao.history;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.history.ImportHistory;
import pl.dormezo.mpp.mp.api.dto.history.ImportHistorySummaryDto;

/**
 * Repository interface for managing {@link ImportHistory} entities.
 * <p>
 * Provides CRUD operations and additional methods for fetching import history data,
 * including detailed information about individual import elements.
 */
public interface ImportHistoryRepository extends JpaRepository<ImportHistory, Integer> {

    /**
     * Retrieves a summary of all import history entries from the database,
     * including a flag indicating whether the detailed history elements are available.
     *
     * @return A list of {@link ImportHistorySummaryDto} with details of each import record.
     */
    @Query("SELECT new pl.dormezo.mpp.mp.api.dto.history.ImportHistorySummaryDto(" +
            "ih.id, ih.fileName, ih.autoCommit, ih.importDate, ih.username, ih.status, " +
            "CASE WHEN EXISTS (SELECT 1 FROM ImportHistoryElement ihe WHERE ihe.importHistory.id = ih.id) " +
            "THEN true ELSE false END) " +
            "FROM ImportHistory ih")
    List<ImportHistorySummaryDto> findAllWithHasDetailsFlag();

    /**
     * Finds an import history entry by its ID and fetches all associated history elements.
     *
     * @param id The ID of the import history entry.
     * @return An optional containing the {@link ImportHistory} with its history elements,
     * or an empty optional if no entry is found.
     */
    @Query("SELECT ih FROM ImportHistory ih LEFT JOIN FETCH ih.historyElements WHERE ih.id = :id")
    Optional<ImportHistory> findByIdWithDetails(@Param("id") int id);
}
