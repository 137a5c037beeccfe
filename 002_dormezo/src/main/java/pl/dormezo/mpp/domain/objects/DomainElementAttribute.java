package pl.dormezo.mpp.domain.objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * Wartość atrybutu dla instancji typów w dziedzinach.
 */
@Entity
public class DomainElementAttribute extends BaseEntity {
    @Id
    @SequenceGenerator(name = "domainelementattribute_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT_ATTRIBUTE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelementattribute_id_generator")
    @Getter @Setter private int id;

    /**
     * Both links are required. Each row holds one element's value for one attribute defined on its
     * type.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainElement domainElement;
    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainTypeAttribute typeAttribute;

    /**
     * Stored as the enum constant name. 12 is java.sql.Types.VARCHAR, the same JDBC type
     * DomainTypeAttribute names explicitly.
     */
    @Column @Getter @Setter @Enumerated(EnumType.STRING)
    @JdbcTypeCode(12)
    private DomainObjectTypeAttributeValueType refType;
    /**
     * Up to 4000 characters.
     */
    @Column(length = 4000) @Getter @Setter private String refName;
}
