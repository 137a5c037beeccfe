/*
 * Base request data naming a parameter by its identifier plus an optional sid, with plain
 * accessors and a toString of both fields.
 */
package pl.dormezo.mpp.integration.model.parameter;

import javax.validation.constraints.NotNull;

public abstract class AbstractParameterRequest {
    /**
     * NotNull is checked only when a Bean Validation validator runs; the setter accepts null.
     */
    @NotNull ParameterIdentifier parameterIdentifier;
    Integer sid;

    public ParameterIdentifier getParameterIdentifier() {
        return parameterIdentifier;
    }

    public Integer getSid() {
        return sid;
    }

    public void setParameterIdentifier(ParameterIdentifier parameterIdentifier) {
        this.parameterIdentifier = parameterIdentifier;
    }

    public void setSid(Integer sid) {
        this.sid = sid;
    }

    @Override
    public String toString() {
        return "AbstractParameterRequest(parameterIdentifier=" + this.getParameterIdentifier() + ", sid=" + this.getSid() + ")";
    }
}
