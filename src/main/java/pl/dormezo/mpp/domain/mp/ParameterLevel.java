/*
 * Base entity for the column definitions of a parameter, stored for every subclass in one table
 * and told apart by the levelType discriminator column. Each level carries a code, a label, a type
 * string, an optional foreign key and its position orderNo.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "levelType", discriminatorType = DiscriminatorType.STRING)
public abstract class ParameterLevel extends BaseEntity {
    @Id
    @SequenceGenerator(name = "parameterlevel_id_generator", sequenceName = "SEQ_PARAMETER_LEVEL")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameterlevel_id_generator")
    private int id;
    /**
     * kod poziomu.
     */
    @Column
    @NotNull
    private String code;
    /**
     * etykieta poziomu.
     */
    @Column
    @NotNull
    private String label;
    /**
     * typ poziomu.
     */
    @Column(length = 30)
    @NotNull
    private String type;

    /**
     * pozycja poziomu w parametrze (liczona od 0).
     */
    @Column
    @NotNull
    private int orderNo;

    /**
     * klucz obcy (do powiązanej tablicy).
     */
    @Column
    private String foreignKey;

    /**
     * Each subclass reports INPUT or OUTPUT here; the value is transient and separate from the
     * persisted type string.
     */
    @Transient
    public abstract Type getLevelType();

    @Override
    public int getId() {
        return this.id;
    }

    public String getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }

    public String getType() {
        return this.type;
    }

    public int getOrderNo() {
        return this.orderNo;
    }

    public String getForeignKey() {
        return this.foreignKey;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Written by Parameter.setupLevelOrdering; Parameter's level lists are loaded ordered by this
     * field, so duplicate values leave the relative order of those levels undefined.
     */
    public void setOrderNo(final int orderNo) {
        this.orderNo = orderNo;
    }

    public void setForeignKey(final String foreignKey) {
        this.foreignKey = foreignKey;
    }

    @Override
    public String toString() {
        return "ParameterLevel(id=" + this.getId() + ", code=" + this.getCode() + ", label=" + this.getLabel() + ", type=" + this.getType() + ", orderNo=" + this.getOrderNo() + ", foreignKey=" + this.getForeignKey() + ")";
    }

    /**
     * The two level kinds returned by getLevelType.
     */
    public enum Type {
        INPUT, OUTPUT
    }
}
