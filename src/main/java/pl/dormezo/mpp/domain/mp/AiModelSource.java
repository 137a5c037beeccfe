/*
 * Maps one row of the aimodelsource table as a JPA entity holding a model file's bytes, name and
 * upload time, linked to one Parameter; all state is plain fields behind getters and setters.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import java.time.LocalDateTime;

/**
 * Zapamiętanie wytrenowanych modeli AI do użycia w produkcji
 */

@Entity
@Table(name = "aimodelsource")
public class AiModelSource {

    /**
     * Filled from the SEQ_AI_MODEL_SOURCE sequence on persist; being a primitive int, it reads 0
     * until an id is assigned.
     */
    @Id
    @SequenceGenerator(name = "ai_model_source_id_generator", sequenceName = "SEQ_AI_MODEL_SOURCE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ai_model_source_id_generator")
    private int id;
    /**
     * The parameterid column of this table holds the id of the linked Parameter row.
     */
    @OneToOne
    @JoinColumn(name = "parameterid", referencedColumnName = "id")
    private Parameter parameter;
    @Column
    private String fileName;
    @Column
    private LocalDateTime uploadDate;
    /**
     * Mapped to a large-object column that keeps the whole model as raw bytes.
     */
    @Lob
    @Column
    private byte[] model;

    public int getId() {
        return id;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public String getFileName() {
        return fileName;
    }

    public LocalDateTime getUploadDate() {
        return uploadDate;
    }

    /**
     * Returns the held array itself, not a copy, so edits to it change this entity.
     */
    public byte[] getModel() {
        return model;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUploadDate(LocalDateTime uploadDate) {
        this.uploadDate = uploadDate;
    }

    public void setModel(byte[] model) {
        this.model = model;
    }
}
