/*
 * JPA entity for the import_history_element table, one row per element of an import, holding that
 * element's result as a JSON string together with its SnapshotElement type. Each row belongs to
 * exactly one ImportHistory through the non-null import_history_id column, and this side owns that
 * link.
 */
package pl.dormezo.mpp.domain.history;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * The element of import in import history.
 */
@Entity
@Table(name = "import_history_element")
public class ImportHistoryElement extends BaseEntity {

    /**
     * Filled from the SEQ_IMPORT_HISTORY_ELEMENT sequence on persist, and 0 until then unless
     * setId is called.
     */
    @Id
    @SequenceGenerator(name = "importhistoryelement_id_generator", sequenceName = "SEQ_IMPORT_HISTORY_ELEMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "importhistoryelement_id_generator")
    private int id;

    /**
     * Import result json.
     */
    @Lob
    @Column(length = 1048576)
    private String json;

    /**
     * Type of element in import history.
     */
    @Enumerated(EnumType.STRING)
    private SnapshotElement type;

    /**
     * Owning side of the link, and the only place the join column is written. Because nullable is
     * false, the parent must be set before the row is inserted.
     */
    @ManyToOne
    @JoinColumn(name = "import_history_id", nullable = false)
    private ImportHistory importHistory;

    @Override
    public int getId() {
        return id;
    }

    public String getJson() {
        return json;
    }

    public SnapshotElement getType() {
        return type;
    }

    public ImportHistory getImportHistory() {
        return importHistory;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stores the whole result text. The column is a LOB with a declared length of 1048576, which
     * is 1024 times 1024.
     */
    public void setJson(String json) {
        this.json = json;
    }

    public void setType(SnapshotElement type) {
        this.type = type;
    }

    /**
     * Sets only this side of the link. The parent's historyElements list is not updated here, so
     * in memory it may not show this element until it is reloaded.
     */
    public void setImportHistory(ImportHistory importHistory) {
        this.importHistory = importHistory;
    }

}
