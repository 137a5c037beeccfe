/*
 * Response that carries a collection of GetFunctionDto items on top of the shared
 * HyperonApiResponse fields.
 */
package pl.dormezo.mpp.integration.model.function;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.integration.common.HyperonApiResponse;

public class HyperonApiGetFunctionResponse extends HyperonApiResponse {

    @NotNull
    Collection<GetFunctionDto> functions;

    public Collection<GetFunctionDto> getFunctions() {
        return functions;
    }

    public void setFunctions(Collection<GetFunctionDto> functions) {
        this.functions = functions;
    }

    /**
     * The only constructor requires the collection, and the same reference is stored and returned
     * by getFunctions without copying.
     */
    public HyperonApiGetFunctionResponse(Collection<GetFunctionDto> functions) {
        this.functions = functions;
    }
}
