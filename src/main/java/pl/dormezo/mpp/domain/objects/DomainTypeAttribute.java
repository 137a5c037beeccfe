/*
 * Defines one attribute of a domain type: its code, name, kind, position within the type and
 * within a named group, and a default reference kind and name. Element values for it are
 * DomainElementAttribute rows reached through values, which cascades every operation but does not
 * remove orphans. Archiving and the code length check work as they do in DomainType.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

import pl.dormezo.mpp.domain.mp.IdentifiableChangeMarker;

@Entity
public class DomainTypeAttribute extends IdentifiableChangeMarker {
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;
    private static final int MAX_GROUP_LENGTH = 100;

    @Id
    @SequenceGenerator(name = "domaintypeattribute_id_generator", sequenceName = "SEQ_DOMAIN_TYPE_ATTRIBUTE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domaintypeattribute_id_generator")
    @Getter @Setter private int id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false) @Getter @Setter private DomainType type;

    @Column(nullable = false) @Getter @Setter @Enumerated(EnumType.STRING)
    private DtaType attrtype;

    /**
     * Doubled for the same reason as in DomainType: archive() appends "_" and a millisecond count
     * beyond the 100-character limit.
     */
    @Column(length = MAX_CODE_LENGTH * 2, nullable = false) @Getter @Setter
    private String code;
    @Column @Getter @Setter @Size(max = MAX_NAME_LENGTH)
    private String name;
    /**
     * attrOrder and groupOrder are primitive ints that default to 0. Nothing here keeps them
     * unique, so ties are possible.
     */
    @Column(nullable = false) @Getter @Setter private int attrOrder;

    /**
     * Unlike attrtype, this may be null. It is stored by constant name.
     */
    @Column @Getter @Setter @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType defaultRefType;
    @Column @Getter @Setter private String defaultRefName;
    @Column(length = MAX_GROUP_LENGTH) @Getter @Setter private String groupName;

    @Column(nullable = false) @Getter @Setter
    @Type(type = "numeric_boolean")
    private boolean archive;

    @Column(nullable = false) @Getter @Setter private int groupOrder;
    @Column @Getter @Setter private String description;

    /**
     * Has no accessor. Through cascade ALL, removing this attribute also removes every element
     * value that points at it.
     */
    @OneToMany(mappedBy = "typeAttribute", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private List<DomainElementAttribute> values = new ArrayList<>();

    /**
     * Works the same as DomainType.archive: it appends "_" plus the current epoch milliseconds and
     * sets the flag.
     */
    public void archive() {
        code = code + "_" + (new Date()).getTime();
        archive = true;
    }

    /**
     * Waives the 100-character limit for archived attributes and null codes, just as DomainType
     * does.
     */
    @AssertTrue
    private boolean isCodeWithinLimit() {
        return archive || code == null || code.length() <= MAX_CODE_LENGTH;
    }
}
