/*
 * Holds one large text value in a LOB column under an id drawn from the SEQ_EXTERNAL_STORAGE
 * sequence. toString reports only the id and the text length, never the content.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * Zewnętrzne storage.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ExternalStorage extends BaseEntity {

    @Id
    @SequenceGenerator(name = "externalstorage_id_generator", sequenceName = "SEQ_EXTERNAL_STORAGE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "externalstorage_id_generator")
    private int id;

    @Lob
    @Column(length = 1048576)
    String value;

    /**
     * JPA still uses the Lombok no-arg constructor when loading rows.
     */
    public ExternalStorage(String value) {
        this.value = value;
    }

    /**
     * A null value counts as size 0; e.g. id 5 holding abc prints ext@5:size=3.
     */
    private int size() {
        return value != null ? value.length() : 0;
    }

    @Override
    public String toString() {
        return "ext@" + getId() + ":size=" + size();
    }

}
