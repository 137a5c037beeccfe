/*
 * Output-side level of a parameter, loaded for discriminator value output. It carries array and
 * external flags and a lazy link back to its Parameter through parameter_id_out, a different
 * column from the one input levels use.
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
@DiscriminatorValue("output")
@Getter
@Setter
public class OutputLevel extends ParameterLevel {

    /**
     * Fully qualified because Type here means the inherited member type; the flag is stored as 0
     * or 1.
     */
    @Column(name = "ARRAY_FLAG")
    @org.hibernate.annotations.Type(type = "numeric_boolean")
    private boolean array;

    @Column(name = "EXTERNAL_FLAG")
    @org.hibernate.annotations.Type(type = "numeric_boolean")
    private boolean external;

    /**
     * Excluded from JSON in both directions, since the setter below carries the same annotation.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parameter_id_out")
    private Parameter parameter;

    @Override
    public Type getLevelType() {
        return Type.OUTPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("OutputLevel[").append(getCode());
        sb.append(", type=").append(getType());
        sb.append(", orderNo=").append(getOrderNo());
        sb.append(", type=").append(getLevelType());
        // Flags appear only when true, so a plain level prints just its code, type, order and
        // level type.
        if (array) sb.append(", array");
        if (external) sb.append(", external");
        sb.append(']');
        return sb.toString();
    }

    @JsonIgnore
    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

}
