/*
 * Carries the rows for an insert call, each row a string array, read from JSON with unknown
 * properties ignored. Validation requires at least one row, and toString adds the rows to the
 * parent's text through Printer.
 */
package pl.dormezo.mpp.integration.model.parameterentry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import io.oblevik.runtime.engine.util.Printer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HyperonParameterEntryInsertRequest extends AbstractParameterEntryRequest {

    /**
     * The field starts as an empty list, so leaving the property out fails the minimum-size check.
     * For example, [["a","b"]] holds one row of two cells and passes.
     */
    @NotNull
    @Size(min = 1)
    @ApiModelProperty(example = "[[value1, value2], [value3, value4]]")
    private List<String []> entries = new ArrayList<>();

    @Override
    public String toString() {
        return "{" + super.toString() +
                Printer.print(entries, "entry update values") +
                '}';
    }

    public void setEntries(List<String[]> entries) {
        this.entries = entries;
    }

    public List<String[]> getEntries() {
        return entries;
    }
}
