/*
 * Holds the value that one domain element gives for one attribute of its type, linking a
 * DomainElement to a DomainTypeAttribute and expressing the value as a reference kind plus a
 * reference name.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * Wartość atrybutu dla instancji typów w dziedzinach.
 */
@Entity
public class DomainElementAttribute extends BaseEntity {
    @Id
    @SequenceGenerator(name = "domainelementattribute_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT_ATTRIBUTE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelementattribute_id_generator")
    @Getter @Setter private int id;

    /**
     * Both links are required and lazily fetched. The element's attributes list cascades to this
     * row and deletes it when it is removed from that list.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainElement domainElement;
    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainTypeAttribute typeAttribute;

    /**
     * Stored as the enum constant name in a VARCHAR column, as in DomainTypeAttribute.
     */
    @Column @Getter @Setter @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType refType;
    @Column(length = 4000) @Getter @Setter private String refName;
}
