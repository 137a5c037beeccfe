/*
 * Saves a batch of import history elements by handing the whole list to its repository in a single
 * call.
 */
package pl.dormezo.mpp.mp.service.history;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.history.ImportHistoryElement;
import pl.dormezo.mpp.mp.dao.history.ImportHistoryElementRepository;

/** Stores the elements of an import history record. */
@Service
public class ImportHistoryElementService {

    /**
     * The only collaborator; every write goes through it.
     */
    private final ImportHistoryElementRepository repository;

    public ImportHistoryElementService(ImportHistoryElementRepository repository) {
        this.repository = repository;
    }

    /**
     * All elements of the list are written in one transaction, so a runtime exception rolls back
     * the whole batch.
     */
    @Transactional
    public void saveAll(List<ImportHistoryElement> elements) {
        repository.saveAll(elements);
    }
}
