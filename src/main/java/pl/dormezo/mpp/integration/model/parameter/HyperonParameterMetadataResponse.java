/*
 * Wraps one parameter's metadata in the shared API result type, so a reply carries both the
 * parent's messages and the parameter. The message methods delegate to the parent and return this
 * subtype, so chained calls keep access to the parameter accessors without a cast.
 */
package pl.dormezo.mpp.integration.model.parameter;

import com.fasterxml.jackson.annotation.JsonInclude;

import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;

public class HyperonParameterMetadataResponse extends HyperonApiResult {
    /**
     * Left out of the JSON when null, so a reply carrying only a message has no parameterDto key.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private HyperonApiParameterDto parameterDto;

    @Override
    public HyperonParameterMetadataResponse withPositiveMessage(String message) {
        super.withPositiveMessage(message);
        return this;
    }

    @Override
    public HyperonParameterMetadataResponse withWarningMessage(String message) {
        super.withWarningMessage(message);
        return this;
    }

    @Override
    public HyperonParameterMetadataResponse withErrorMessage(String message) {
        super.withErrorMessage(message);
        return this;
    }
    public HyperonApiParameterDto getParameterDto() {
        return parameterDto;
    }

    public void setParameterDto(HyperonApiParameterDto parameterDto) {
        this.parameterDto = parameterDto;
    }
}
