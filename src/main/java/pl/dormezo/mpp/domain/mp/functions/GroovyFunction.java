/*
 * JPA entity for a function whose body is Groovy source, stored in the function hierarchy under
 * the discriminator "groovy". Its formal arguments are kept twice: as ordered child rows and as a
 * flat string in the "args" column. setArguments parses one signature string and fills both forms
 * from the same parsed list, so they stay in step.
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
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.service.converter.FunctionFormalArgumentConverter;

@Entity
@DiscriminatorValue("groovy")
public class GroovyFunction extends FunctionImpl {

    /**
     * With orphanRemoval, arguments taken out of this list, such as by clear(), are deleted. The
     * order column saves each argument's position in the list.
     */
    @OneToMany(mappedBy = "function", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn(name = "orderColumn")
    private List<FunctionFormalArgument> arguments = new ArrayList<>();

    @Column(name = "args", length = 1000)
    private String legacyArgs;

    @Lob
    private String body;

    @Override
    @Transient
    public FunctionType getImplCode() {
        return FunctionType.GROOVY;
    }

    public void setArguments(String argumentsSignaturesList) {
        // Clearing first makes a new signature replace the old arguments rather than add to them.
        this.arguments.clear();
        List<FunctionFormalArgumentDto> args = FunctionFormalArgumentDto.listFromSignature(argumentsSignaturesList);
        addArguments(FunctionFormalArgumentConverter.getInstance().toModel(args));
        // The legacy string is built from the same DTO list as the child rows, so both forms
        // describe the same arguments.
        setLegacyArgs(FunctionFormalArgumentDto.toLegacyArgs(args));
    }

    @Override
    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }


    public List<FunctionFormalArgument> getArguments() {
        return arguments;
    }

    public void addArgument(FunctionFormalArgument arg) {
        // The argument's function field owns the mapping (mappedBy), so the link is only saved
        // once this back-reference is set.
        arg.setFunction(this);
        getArguments().add(arg);
    }

    public void addArguments(Iterable<FunctionFormalArgument> args) {
        for (FunctionFormalArgument arg : args) {
            addArgument(arg);
        }
    }

    public String getLegacyArgs() {
        return legacyArgs;
    }

    public void setLegacyArgs(String legacyArgs) {
        this.legacyArgs = legacyArgs;
    }

    @Override
    public String toString() {
        return "GroovyFunction#" + getId() + "[body=" + body + ", formalArguments=" + arguments + ']';
    }
}
