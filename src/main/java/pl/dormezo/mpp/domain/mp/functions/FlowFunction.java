/*
 * A function entity stored under discriminator value flow that keeps only a large text body.
 */
package pl.dormezo.mpp.domain.mp.functions;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import io.oblevik.runtime.function.FunctionType;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.mp.FunctionImpl;

@Entity
@DiscriminatorValue("flow")
@Getter
@Setter
public class FlowFunction extends FunctionImpl {

    @Lob
    private String body;

    /**
     * Not persisted; the stored kind comes from the discriminator.
     */
    @Override
    @Transient
    public FunctionType getImplCode() {
        return FunctionType.FLOW;
    }
}
