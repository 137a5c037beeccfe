/*
 * Abstract base for function implementations, mapped in a single table whose TYPE column tells the
 * subclasses apart. Each subclass supplies its implementation kind and its body text.
 */
package pl.dormezo.mpp.domain.mp;

import io.oblevik.runtime.function.FunctionType;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

import lombok.Getter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Entity
@Inheritance
@DiscriminatorColumn(name = "TYPE")
@Getter
public abstract class FunctionImpl extends BaseEntity {

    /**
     * Id comes from the SEQ_FUNCTIONIMPL sequence; only a getter is generated.
     */
    @Id
    @SequenceGenerator(name = "functionimpl_id_generator", sequenceName = "SEQ_FUNCTIONIMPL")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "functionimpl_id_generator")
    private int id;


    /**
     * Transient, so subclasses compute these values instead of reading them from columns.
     */
    @Transient
    public abstract FunctionType getImplCode();


    @Transient
    public abstract String getBody();

}
