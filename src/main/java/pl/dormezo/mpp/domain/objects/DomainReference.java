/*
 * Records a reference from a domain element to a target given by a path within a domain type
 * collection. The row belongs to its parent element's references list, whose cascade and orphan
 * removal delete it once it is removed from that list.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * Referencja między obiektami dziedziny.
 */
@Entity
public class DomainReference extends BaseEntity {
    @Id
    @SequenceGenerator(name = "domainreference_id_generator", sequenceName = "SEQ_DOMAIN_REFERENCE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainreference_id_generator")
    @Getter @Setter private int id;
    private static final int MAX_PATH_LENGTH = 512;

    /**
     * Nullable here, even though the element side maps its references list by this field. A
     * reference with no parent appears in no element's list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Getter @Setter private DomainElement parent;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @Getter @Setter private DomainTypeCollection collection;

    /**
     * Required and up to 512 characters, enforced by the column only, since no bean validation
     * limit is declared.
     */
    @Getter @Setter @Column(length = MAX_PATH_LENGTH, nullable = false)
    private String elementPath;
}
