/*
 * JPA entity for the import_history table, one row per import, holding the file name, the
 * auto-commit flag, the import time, the user and the overall status. Its key comes from the
 * SEQ_IMPORT_HISTORY sequence. The ImportHistoryElement rows point back to it through their
 * importHistory field, which owns the link. The class computes nothing and only keeps and exposes
 * state through getters and setters.
 */
package pl.dormezo.mpp.domain.history;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.annotations.Type;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * Import history.
 */
@Entity
@Table(name = "import_history")
public class ImportHistory extends BaseEntity {

    /**
     * Filled from the SEQ_IMPORT_HISTORY sequence when the row is persisted. Being a primitive
     * int, it reads 0 rather than null until it is assigned, either by the generator or by setId.
     */
    @Id
    @SequenceGenerator(name = "importhistory_id_generator", sequenceName = "SEQ_IMPORT_HISTORY")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "importhistory_id_generator")
    private int id;

    /**
     * Imported file name.
     */
    @Column(name = "file_name")
    private String fileName;

    /**
     * Is import in auto commit mode?
     */
    @Column(name = "auto_commit")
    @Type(type = "numeric_boolean")
    private boolean autoCommit;

    /**
     * Import date.
     */
    @Column(name = "import_date")
    private LocalDateTime importDate;

    /**
     * Name of user who made import.
     */
    private String username;

    /**
     * Overall status of the import.
     */
    @Enumerated(EnumType.STRING)
    private GeneralImportStatus status;

    /**
     * Inverse side of the link. Because of mappedBy, the join column belongs to
     * ImportHistoryElement.importHistory, so adding an element to this list alone writes nothing
     * to the database. The list is fetched lazily, so it must be read while the persistence
     * session is still open.
     */
    @OneToMany(mappedBy = "importHistory", fetch = FetchType.LAZY)
    private List<ImportHistoryElement> historyElements;

    @Override
    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Persisted as a number, 1 for true and 0 for false, through the numeric_boolean type.
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    public LocalDateTime getImportDate() {
        return importDate;
    }

    public String getUsername() {
        return username;
    }

    public GeneralImportStatus getStatus() {
        return status;
    }

    /**
     * Returns the field itself, not a copy, so a change made through this list changes the
     * entity's own list.
     */
    public List<ImportHistoryElement> getHistoryElements() {
        return historyElements;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setImportDate(LocalDateTime importDate) {
        this.importDate = importDate;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setStatus(GeneralImportStatus status) {
        this.status = status;
    }

    /**
     * Replaces only the inverse-side list. The stored link still comes from each element's
     * importHistory field.
     */
    public void setHistoryElements(List<ImportHistoryElement> historyElements) {
        this.historyElements = historyElements;
    }

}
