/*
 * An entity for one formal argument of a function. It holds a lazily loaded owning function, a
 * data type stored by enum name, a name and an optional canonical class name. Equality and hash
 * use only the name, so two arguments with the same name but different types count as equal in
 * sets.
 */
package pl.dormezo.mpp.domain.mp.functions;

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

import io.oblevik.runtime.engine.core.context.ParamContext;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.mp.FunctionImpl;

/**
 * A formal argument of a script function; equal by name, like its dto.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "name")
@ToString(of = {"name", "dataType"})
public class FunctionFormalArgument {

    @Id
    @SequenceGenerator(name = "functionformalargument_id_generator", sequenceName = "SEQ_FUNCTION_FORMAL_ARGUMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "functionformalargument_id_generator")
    private int id;
    // This side holds the foreign key; GroovyFunction.addArgument sets it before adding the
    // argument to its list.
    @ManyToOne(fetch = FetchType.LAZY)
    private FunctionImpl function;
    // Stored as the constant name, so renaming a constant leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "datatype")
    private FunctionArgumentDataType dataType;
    private String name;
    // Used for class-typed arguments, as defaultContext shows.
    @Column(name = "class")
    private String specifiedClassCanonicalName;

    public FunctionFormalArgument(FunctionArgumentDataType dataType, String name, String specifiedClassCanonicalName) {
        this.dataType = dataType;
        this.name = name;
        this.specifiedClassCanonicalName = specifiedClassCanonicalName;
    }

    // A new, unsaved argument named ctx of type SPECIFIED_CLASS that points at ParamContext; its
    // function stays null until it is added to one.
    public static FunctionFormalArgument defaultContext() {
        return new FunctionFormalArgument(FunctionArgumentDataType.SPECIFIED_CLASS, "ctx", ParamContext.class.getCanonicalName());
    }
}
