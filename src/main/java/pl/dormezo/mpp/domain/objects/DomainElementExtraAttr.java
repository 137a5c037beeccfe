/*
 * Stores a free-form extra attribute on a domain element that sits outside its type's attribute
 * definitions: a code, name, description, textual type, value and optional reference kind. Rows
 * belong to DomainElement.extraAttributes, which cascades all operations and removes orphans.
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
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * Dodatkowy atrybut przypisywany do instancji obiektu dziedziny nie wynikający z typu tego obiektu.
 * Atrybuty nie są walidowane na zgodność z atrybutami projektowymi.
 */
@Entity
public class DomainElementExtraAttr extends BaseEntity {
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    private static final int MAX_VALUE_LENGTH = 128;

    @Id
    @SequenceGenerator(name = "domainelementextraattr_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT_EA")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelementextraattr_id_generator")
    @Getter @Setter private int id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainElement domainElement;

    /**
     * Code is required and validated up to 100 characters. Name below is optional, but when
     * present it is validated up to 255.
     */
    @Column(length = MAX_CODE_LENGTH, nullable = false) @Getter @Setter @Size(max = MAX_CODE_LENGTH)
    private String code;
    @Column @Getter @Setter @Size(max = MAX_NAME_LENGTH)
    private String name;
    @Column @Getter @Setter private String description;
    /**
     * A free string rather than an enum, so any text is accepted here.
     */
    @Column @Getter @Setter private String attrType;
    @Column(length = MAX_VALUE_LENGTH) @Getter @Setter private String attrValue;
    @Column @Getter @Setter @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType refType;
}
