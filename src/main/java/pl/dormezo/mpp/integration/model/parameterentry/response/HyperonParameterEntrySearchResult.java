/*
 * Result of an entry search: the parameter id and the entries found, added to the parent's status
 * and messages. Lombok generates accessors and toString, and equals and hashCode ignore the
 * parent's fields. The message overrides return this type so chained calls keep it.
 */
package pl.dormezo.mpp.integration.model.parameterentry.response;

import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
public class HyperonParameterEntrySearchResult extends HyperonApiResult {

    @ApiModelProperty(example = "1234")
    private int parameterId;

    /**
     * Typed as Collection, so it promises no order and no index access to callers.
     */
    private Collection<EntryDto> entries;

    /**
     * The call is passed to the parent and this same object is returned with the narrower type.
     */
    @Override
    public HyperonParameterEntrySearchResult withErrorMessage(String message) {
        super.withErrorMessage(message);
        return this;
    }

    @Override
    public HyperonParameterEntrySearchResult withWarningMessage(String message) {
        super.withWarningMessage(message);
        return this;
    }

    @Override
    public HyperonParameterEntrySearchResult withPositiveMessage(String message) {
        super.withPositiveMessage(message);
        return this;
    }
}
