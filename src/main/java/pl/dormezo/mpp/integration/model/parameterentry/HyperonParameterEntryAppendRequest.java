/*
 * Carries the data for an append call: one entry key and at least one row of values, read from
 * JSON with unknown properties ignored. Bean validation rejects the request when either field is
 * null or empty. toString starts with the parent's text and then adds both fields through Printer,
 * each under its own label.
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
public class HyperonParameterEntryAppendRequest extends AbstractParameterEntryRequest {

    /**
     * Validation fails for a null or zero-length array, so a body such as {"key":["k1","k2"]}
     * passes and {"key":[]} does not.
     */
    @NotNull
    @Size(min = 1)
    @ApiModelProperty(example = "[key1, key2]")
    private String[] key;

    /**
     * The field starts as an empty list, so a body with no values property fails the size check,
     * while an explicit JSON null fails the not-null check.
     */
    @NotNull
    @Size(min = 1)
    @ApiModelProperty(example = "[value1, value2]")
    private List<String []> values = new ArrayList<>();

    @Override
    public String toString() {
        return "{" + super.toString() +
                Printer.print(key, "entry key") +
                Printer.print(values, "entry update values") +
                '}';
    }

    public String[] getKey() {
        return key;
    }

    public List<String[]> getValues() {
        return values;
    }

    public void setKey(String[] key) {
        this.key = key;
    }

    public void setValues(List<String[]> values) {
        this.values = values;
    }
}
