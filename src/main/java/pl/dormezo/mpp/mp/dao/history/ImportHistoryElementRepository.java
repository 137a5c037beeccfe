package pl.dormezo.mpp.mp.dao.history;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.mpp.domain.history.ImportHistoryElement;

/**
 * Repository interface for managing {@link ImportHistoryElement} entities.
 * <p>
 * Provides basic CRUD operations via {@link JpaRepository}.
 */
public interface ImportHistoryElementRepository extends JpaRepository<ImportHistoryElement, Integer> {
}
