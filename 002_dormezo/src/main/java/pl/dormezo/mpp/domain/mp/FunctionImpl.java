package pl.dormezo.mpp.domain.mp;

import io.oblevik.runtime.function.FunctionType;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Transient;

import lombok.Getter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * Single-table hierarchy; the TYPE column selects which subclass a row loads as.
 */
@Entity
@Inheritance
@DiscriminatorColumn(name = "TYPE")
@Getter
public abstract class FunctionImpl extends BaseEntity {

    @Id
    @SequenceGenerator(name = "functionimpl_id_generator", sequenceName = "SEQ_FUNCTIONIMPL")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "functionimpl_id_generator")
    private int id;


    /**
     * Not mapped; each subclass computes the type code and body itself.
     */
    @Transient
    public abstract FunctionType getImplCode();


    @Transient
    public abstract String getBody();

}
