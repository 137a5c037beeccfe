/*
 * Input-side level of a parameter, loaded for rows whose discriminator is input. It adds matcher,
 * property and level-creator settings, reverse and union flags, and a lazy link back to its
 * Parameter through parameter_id_in.
 */
package pl.dormezo.mpp.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;

@Entity
@DiscriminatorValue("input")
@Getter
@Setter
public class InputLevel extends ParameterLevel {

    @Column(length = 30)
    private String matcher;

    /**
     * In this class Type names the member type inherited from ParameterLevel, which shadows the
     * imported annotation, so Hibernate's annotation is written fully qualified; numeric_boolean
     * keeps the flag as 0 or 1.
     */
    @Column(name = "reverse_matcher")
    @org.hibernate.annotations.Type(type = "numeric_boolean")
    private boolean reverseMatcher;

    private String property;

    @Column(length = 100)
    private String levelCreator;

    @Column(name = "union_flag")
    @org.hibernate.annotations.Type(type = "numeric_boolean")
    private boolean union;

    /**
     * Excluded from JSON, and the setter below is ignored too, so JSON neither outputs nor fills
     * this link.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parameter_id_in")
    private Parameter parameter;

    @Override
    public Type getLevelType() {
        return Type.INPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("InputLevel[").append(getCode());
        sb.append(", type=").append(getType());
        sb.append(", orderNo=").append(getOrderNo());
        // The first type= shows getType() and this one shows getLevelType(), which is always INPUT
        // here.
        sb.append(", type=").append(getLevelType());
        sb.append(", prop=").append(getProperty());
        // levelCreator is printed only when set, while union always appears.
        if (levelCreator != null)
            sb.append(", levelCreator=").append(levelCreator);
        sb.append(", union=").append(isUnion());
        sb.append(']');
        return sb.toString();
    }

    @JsonIgnore
    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

}
