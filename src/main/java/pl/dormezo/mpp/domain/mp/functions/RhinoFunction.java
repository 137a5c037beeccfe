/*
 * Persists a function with implementation code FunctionType.RHINO under the "rhino" discriminator.
 * It holds an ordered argument list, a legacy argument string in the "args" column and a LOB body.
 * Lombok generates the accessors, and addArgument keeps both sides of the argument link in step.
 */
package pl.dormezo.mpp.domain.mp.functions;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Transient;

import io.oblevik.runtime.function.FunctionType;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.mp.FunctionImpl;

@Entity
@DiscriminatorValue("rhino")
@Getter
@Setter
public class RhinoFunction extends FunctionImpl {

    @OneToMany(mappedBy = "function", cascade = CascadeType.ALL)
    @OrderColumn(name = "orderColumn")
    private List<FunctionFormalArgument> arguments = new ArrayList<>();
    @Column(name = "args", length = 1000)
    private String legacyArgs;
    @Lob
    private String body;

    @Override
    @Transient
    public FunctionType getImplCode() {
        return FunctionType.RHINO;
    }

    public void addArgument(FunctionFormalArgument arg) {
        // The argument owns the foreign key, so without this back-reference its row is saved with
        // no owning function.
        arg.setFunction(this);
        arguments.add(arg);
    }
}
