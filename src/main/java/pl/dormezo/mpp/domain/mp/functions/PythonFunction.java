/*
 * JPA entity for a function whose body is Python source, stored under the discriminator "python".
 * Arguments are added one at a time through addArgument. legacyArgs is set separately and is not
 * derived from them.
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
import pl.dormezo.mpp.domain.mp.FunctionImpl;

@Entity
@DiscriminatorValue("python")
public class PythonFunction extends FunctionImpl {

    /**
     * Without orphanRemoval, removing an argument from this list does not delete its row. The
     * order column saves list position.
     */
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
        return FunctionType.PYTHON;
    }

    public List<FunctionFormalArgument> getArguments() {
        return arguments;
    }

    public void addArgument(FunctionFormalArgument arg) {
        // Sets the owning side of the mappedBy relationship, so the link is saved.
        arg.setFunction(this);
        getArguments().add(arg);
    }

    /**
     * Nothing here builds this value from arguments, so callers must keep the two matching.
     */
    public void setLegacyArgs(String legacyArgs) {
        this.legacyArgs = legacyArgs;
    }

    public String getLegacyArgs() {
        return legacyArgs;
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
